/*
 * Shows the promotions of one sale point in a horizontal pager, next to an embedded details
 * fragment for that sale point, and loads further pages when the user swipes past the last page.
 * fetchSalePointPromotions sets loading and starts AsyncFetchSalePointPromotionList with this
 * fragment. setPromotionList appends or replaces the batch, rebuilds the pager and clears loading,
 * and an ERROR_SERVER_CONNECTION result clears loading too. The left and right overlays are hidden
 * at the first item and at the last item of a short final page. Users who are not logged in get a
 * message and no request.
 */
package it.telvelia.promox.customer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.asynctask.AsyncFetchSalePointPromotionList;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.view.viewpager.CustomPremiumViewPager;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.entity.SalePoint;
import it.telvelia.promox.customer.entity.User;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

import java.util.List;

@SuppressLint("ValidFragment")
public class SalePointPremiumPromoListFragment extends Fragment{

	/***Attributes***/
	public static final String FRAGMENT_TAG = SalePointPremiumPromoListFragment.class.getSimpleName();

	/**
	 * Page size, taken from Constants.PAGE_ITEMS in onCreateView.
	 */
	private int pageItems;
	private SalePoint salePoint;
	private List<Promotion> promotionList;
	private CustomPremiumViewPager viewPager;
	private RelativeLayout overlayLeft;
	private RelativeLayout overlayRight;
	/**
	 * The highest page loaded. It is stepped back when a "more" page returns empty or fails.
	 */
	private int page = 1;
	private SalePointPremiumPromoListFragmentAdapter adapter = null;
	private SalePointPremiumDetailsFragment fragmentDetailSalePointPremium;
	private SharedPreferences userDetails = null;
	private ProgressBar progressBar;
	private TextView noResult;
	private boolean newPage = false;
	private boolean isLogged;
	/**
	 * True from a request until its result or failure. It blocks further swipe-out loads in the
	 * meantime.
	 */
	private boolean loading = false;
	/**
	 * Size of the newest batch, not of the whole list. A batch shorter than pageItems marks the
	 * last page for the right overlay.
	 */
	private int lastPromotionListPageSize;
	private int lastVisible;

	/**
	 * Used when the system recreates the fragment. salePoint then comes from the arguments in
	 * onCreateView.
	 */
	public SalePointPremiumPromoListFragment(){
		super();
	}

	/**
	 * onCreateView reads salePoint.getName(). The sale point is kept in the arguments too, so
	 * onCreateView finds it again when the system recreates the fragment through the no-argument
	 * constructor.
	 */
	public SalePointPremiumPromoListFragment(SalePoint salePoint) {
		this.salePoint = salePoint;
		Bundle args = new Bundle();
		args.putSerializable(GenericActivity.X_SALE_POINT, salePoint);
		setArguments(args);
	}


	@SuppressLint({"InflateParams", "NewApi"})
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker tracker = AnalyticsTrackerApplication.tracker;
		tracker.setScreenName(GAScreenView.PROMO_DETAILS.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());

		/***************Action Bar*************/
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar!=null) {
			View customNav = getActivity().getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(getActivity()),false);
			actionBar.setCustomView(customNav);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				actionBar.setHomeButtonEnabled(true);
		}

		View rootView = inflater.inflate(R.layout.fragment_sale_point_premium_promo_list, container, false);
		// The copy from the arguments replaces the field, so both constructors end with the same
		// sale point.
		salePoint = (SalePoint) getArguments().getSerializable(GenericActivity.X_SALE_POINT);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		noResult = (TextView) rootView.findViewById(R.id.noPromotionsFound);

		overlayLeft = (RelativeLayout) rootView.findViewById(R.id.overlayLeft);
		overlayRight = (RelativeLayout) rootView.findViewById(R.id.overlayRight);

		// Read once per view. fetchSalePointPromotions sends nothing when it is false.
		isLogged = ((GenericActivity)getActivity()).isLogged();
		userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);

		pageItems = Constants.PAGE_ITEMS;

        TextView titleBarLbl = (TextView) rootView.findViewById(R.id.lblTitleBar);
        titleBarLbl.setText(salePoint.getName());

		viewPager = (CustomPremiumViewPager) rootView.findViewById(R.id.viewPager);
		viewPager.setAdapter(adapter);
		viewPager.setPageMargin(15);
		viewPager.setClipChildren(false);
		// Only a swipe past the last item does anything, and it requests the next page.
		viewPager.setOnSwipeOutListener(new CustomPremiumViewPager.OnSwipeOutListener() {

            @Override
            public void onSwipeOutAtStart() {

            }

            @Override
            public void onSwipeOutAtEnd() {
                // The next page is requested only when no request is pending. loading is set in
                // fetchSalePointPromotions and cleared in setPromotionList, or by result ERROR_SERVER_CONNECTION when
                // the request fails (which also steps back the page of a failed "more").
                if(!loading){
                    newPage = true;
                    ++page;
                    fetchSalePointPromotions(page, pageItems);
                }
            }

            @Override
            public void onSwipeToRight() {

            }

            @Override
            public void onSwipeToLeft() {

            }
        });
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int pos) {
				// The left overlay is hidden on the first item. The right overlay is hidden on the
				// last item only when the newest batch was short, so a full batch keeps it as a
				// cue for more. For example, with pageItems 15, a last batch of 7 hides it and a
				// batch of 15 does not.
				if(viewPager.getCurrentItem() == 0){
					overlayLeft.setVisibility(View.INVISIBLE);
					overlayRight.setVisibility(View.VISIBLE);
				} else if (viewPager.getCurrentItem() == adapter.getCount() - 1 && lastPromotionListPageSize < pageItems){
					overlayLeft.setVisibility(View.VISIBLE);
					overlayRight.setVisibility(View.INVISIBLE);
				} else {
					overlayLeft.setVisibility(View.VISIBLE);
					overlayRight.setVisibility(View.VISIBLE);
				}
			}
		});

		// On Lollipop and later the details fragment is looked up in the child fragment manager,
		// otherwise in the activity's. It may be null, and each use checks for that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			fragmentDetailSalePointPremium = ((SalePointPremiumDetailsFragment)getChildFragmentManager().findFragmentById(R.id.fragmentDetailSalePointPremium));
		} else {
			fragmentDetailSalePointPremium = ((SalePointPremiumDetailsFragment)getFragmentManager().findFragmentById(R.id.fragmentDetailSalePointPremium));
		}
		if(fragmentDetailSalePointPremium != null && fragmentDetailSalePointPremium.isInLayout()){
			fragmentDetailSalePointPremium.setInfo(salePoint);
		}

		// The first load starts at page 1 as a replacement.
		page = 1;
		newPage = false;
		fetchSalePointPromotions(page, pageItems);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		ImageFetcher mImageFetcher = ((GenericActivity) getActivity()).getImageFetcher();
		adapter = new SalePointPremiumPromoListFragmentAdapter(getActivity(),mImageFetcher);
		// Keeps every page of the pager alive. setPromotionList sets the limit again after each
		// new list.
		viewPager.setOffscreenPageLimit(adapter.getCount());
	}

	@Override
	public void onResume(){
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Result SALE_POINT_LIKE is handed to the details fragment and, under ShowFragmentActivity, passed
		// back as the activity's result too.
		if(resultCode == Constants.SALE_POINT_LIKE){
			// The details fragment may be absent, in which case only the activity result is set.
			if(fragmentDetailSalePointPremium != null)
				fragmentDetailSalePointPremium.onActivityResult(requestCode, resultCode, data);
			if(getActivity() instanceof ShowFragmentActivity) {
				getActivity().setResult(resultCode, data);
			}
		}else{
			// Result STOP reloads all loaded pages in one request from page 1, e.g. page 2 asks
			// for "1,30".
			if(resultCode == Constants.STOP){
				newPage = false;
				fetchSalePointPromotions(1, page * pageItems);
			}else if(resultCode == Constants.ERROR_SERVER_CONNECTION){
				if(newPage)
					--page;
				loading = false;
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * This forwards only when the sale point has a logo, cloudName is not null and a details
	 * fragment was found.
	 */
	public void fetchLogoImg(String cloudName, User owner){
		if(salePoint.getLogoImg() != null && cloudName != null) {
			if(fragmentDetailSalePointPremium != null)
			  fragmentDetailSalePointPremium.fetchLogoImg(cloudName, owner);
		}
	}

	public void setPromotionList(List<Promotion> promotionList, String details){
		lastPromotionListPageSize = promotionList.size();

		// The overlay rules of onPageSelected are applied to the current item, using the new batch
		// size but the adapter's old count.
		if(viewPager.getCurrentItem() == 0) {
			overlayLeft.setVisibility(View.INVISIBLE);
			overlayRight.setVisibility(View.VISIBLE);
		} else if (viewPager.getCurrentItem() == adapter.getCount() - 1 && lastPromotionListPageSize < pageItems) {
			overlayLeft.setVisibility(View.VISIBLE);
			overlayRight.setVisibility(View.INVISIBLE);
		} else {
			overlayLeft.setVisibility(View.VISIBLE);
			overlayRight.setVisibility(View.VISIBLE);
		}
		// Saved because setAdapter below puts the pager back at the first item. An append then
		// moves to lastVisible + 1, the item after the one that was shown.
		lastVisible = viewPager.getCurrentItem();
		if(newPage){
			if(promotionList.size() == 0)
				--page;
			else
				this.promotionList.addAll(promotionList);
		}else{
			// The empty message is only updated on a reload, since an append never empties the
			// list.
			this.promotionList = promotionList;
			if(details != null)
				noResult.setText(details);
			noResult.setVisibility(this.promotionList.size() > 0 ? View.GONE:View.VISIBLE);
		}
		// This is judged on the new batch alone, so a reload or append of one promotion or none
		// hides the right overlay.
		if (promotionList.size() <= 1)
			overlayRight.setVisibility(View.INVISIBLE);

		// Equivalent to !newPage or a non-empty batch. An empty "more" leaves the pager and its
		// position unchanged.
		if(!newPage ||( newPage && promotionList.size() > 0)){
			adapter.setPromotionList(this.promotionList);
			adapter.notifyDataSetChanged();
			viewPager.setAdapter(adapter);
			viewPager.setOffscreenPageLimit(adapter.getCount());
			if (newPage)
				viewPager.setCurrentItem(lastVisible + 1);
		}
		// Clears the flag, so the next swipe-out can request another page.
		loading = false;
		progressBar.setVisibility(View.INVISIBLE);
	}

	/*******Private Methods*******/

	private void fetchSalePointPromotions(int page, int pageItems){
		// When the user is not logged in, no request is sent, loading stays false and the message
		// is shown in italics.
		if(isLogged){
            progressBar.setVisibility(View.VISIBLE);
            loading = true;
            HttpParams requestParams = new HttpParams();
            long userId = userDetails.getLong(".tUserId", -1);
            requestParams.put("salePointId", salePoint.getId());
            requestParams.put("accountId", userId);
            // The format is "page,size". For example, page 2 with 15 items sends "2,15".
            requestParams.put("page", page + "," + pageItems);
            new AsyncFetchSalePointPromotionList(this, requestParams).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/promotions/customer/getBySalePointId");
		}else{
			progressBar.setVisibility(View.INVISIBLE);
			noResult.setVisibility(View.VISIBLE);
			noResult.setTypeface(noResult.getTypeface(), Typeface.ITALIC);
			noResult.setText(R.string.account_login_required_sale_point_premium);
		}
	}

}
