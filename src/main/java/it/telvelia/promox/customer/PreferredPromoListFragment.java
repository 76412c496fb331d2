/*
 * Shows a paged, pull-to-refresh list of the promotions liked by the stored user, fetched from the
 * "/likes/promotions/getByUserId" endpoint. fetchTPromotion disables pull-to-refresh as a busy
 * marker and starts AsyncFetchPromotionList. Results come back through setPromotionList, which
 * appends or replaces rows depending on newPage and then re-enables the controls. onActivityResult
 * reacts to the GPS prompt, to a stop result and to connection errors. page and pageItems are
 * shared: a footer tap asks for the next single page, while a refresh reloads every shown row in
 * one request. Tapping a row fetches that promotion's details.
 */
package it.telvelia.promox.customer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.asynctask.AsyncFetchPromotion;
import it.telvelia.promox.customer.asynctask.AsyncFetchPromotionList;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshBase;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshListView;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;
import it.telvelia.promox.customer.service.GPSTracker;

import java.util.List;

@SuppressLint("ValidFragment")
public class PreferredPromoListFragment extends Fragment {
	private static final String TAG = PreferredPromoListFragment.class.getName();
	public static final String FRAGMENT_TAG = PreferredPromoListFragment.class.getSimpleName();
	
	private ProgressBar progressBar;

	private TextView noResult;
	
	private ListView listView;
	
	private PullToRefreshListView pulltorefresh;
	
	private Button addMoreBtn;
	
	/**
	 * Counts the pages currently shown. It is stepped back when a "more" load returns nothing or
	 * fails.
	 */
	private int page = 1;
	
	private int pageItems;
	
	/**
	 * True while the pending request is a "more" page to append; false for a reload that replaces
	 * the list.
	 */
	private boolean newPage = false;
	
	private View footer = null;

	/**
	 * Stays null until the first setPromotionList call, and is replaced wholesale on every reload.
	 */
	private List<Promotion> promotionList;
	
	private PromoListFragmentAdapter adapter = null;
	
	private SharedPreferences userDetails = null;
	
	/**
	 * Holds -1 when no user id is stored.
	 */
	private long userId;
	
	private ImageFetcher mImageFetcher;
	
	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Tracker tracker = AnalyticsTrackerApplication.tracker;
        tracker.setScreenName(GAScreenView.PROMO_PREFERRED_LIST.toString());
        tracker.send(new HitBuilders.AppViewBuilder().build()); 
		
		// set up the action bar
        final ActionBar actionBar = getActivity().getActionBar();
        if(actionBar!=null){
        final View customActionBarView = getActivity().getLayoutInflater().inflate(
                R.layout.custom_action_bar, new LinearLayout(getActivity()), false);
        actionBar.setCustomView(customActionBarView);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // The home button is enabled only strictly above ICE_CREAM_SANDWICH.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			actionBar.setHomeButtonEnabled(true);
        }
		
		userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		userId = userDetails.getLong(".tUserId", -1);
		pageItems = Constants.PAGE_ITEMS;
		
		View rootView = inflater.inflate(
			R.layout.fragment_preferred_promo_list, container, false);
		pulltorefresh = (PullToRefreshListView) rootView.findViewById(R.id.activePromotionsListView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		
		noResult = (TextView) rootView.findViewById(R.id.noPromotionsFound);
		
		TextView titleBarLbl = (TextView) rootView.findViewById(R.id.lblTitleBar);
        titleBarLbl.setText(getActivity().getString(R.string.menu_promo_preferred_title));
		
		listView = pulltorefresh.getRefreshableView();	
		
		footer = getActivity().getLayoutInflater().inflate(R.layout.generic_list_footer, null);
		addMoreBtn = (Button) footer.findViewById(R.id.addMoreButton);
		addMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Ignored while another load runs (pull-to-refresh disabled), as its result would
            	// then be appended.
            	if(!pulltorefresh.isEnabled())
            		return;
            	// Hides the button and shows the footer spinner until setPromotionList or an error
            	// result restores them. For example, page 2 with pageItems 10 requests "3,10".
            	addMoreBtn.setClickable(false);
    			addMoreBtn.setVisibility(View.GONE);
    			footer.findViewById(R.id.progressBarLyt).setVisibility(View.VISIBLE);
    			newPage = true;
    			page++;
    			fetchTPromotion(page, pageItems);
            }
        });  

        pulltorefresh.setDisableScrollingWhileRefreshing(true);
		pulltorefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// While a load is already running, a pull is ended at once without a second
				// request.
				if(pulltorefresh.isEnabled()){
					newPage = false;
					// Reloads every row shown so far in one request. For example, with page 3 and
					// pageItems 10 it asks for "1,30", so the number of loaded pages is kept.
					fetchTPromotion(1, page*pageItems);
				}else{
					pulltorefresh.onRefreshComplete();
				}
			}
		});			
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {				
				// Only rows with a non-negative id are handled. position-1 maps the list position
				// to promotionList, whose data sits one row behind the list.
				if(id>=0){
					HttpParams params = new HttpParams();
					params.put("id", promotionList.get(position-1).getId());
					params.put("accountId", userId);
					AsyncFetchPromotion asyncFetchPromotion = new AsyncFetchPromotion(getActivity(), params);
					// The endpoint URL is built from the server address and API version in
					// manifest metadata.
					asyncFetchPromotion.execute(PromoxUtils.getManifestMetadata(PreferredPromoListFragment.this.getActivity(), "PROMOX_SERVER_ADDRESS")+PromoxUtils.getManifestMetadata(PreferredPromoListFragment.this.getActivity(), "PROMOX_API_VERSION")+"/promotions/getDetails");	
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Before Honeycomb pause image loading on scroll to help with performance
                    if (!PromoxUtils.hasHoneycomb()) {
                        mImageFetcher.setPauseWork(true);
                    }
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
		// The first load always starts fresh at page 1 and replaces any list.
		page = 1;
		newPage = false;
		fetchTPromotion(page, pageItems);
		
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The image fetcher is assigned only here, after onCreateView, and the scroll listener
        // depends on it.
        mImageFetcher = ((GenericActivity) getActivity()).getImageFetcher();
        adapter = new PromoListFragmentAdapter(getActivity(), promotionList, mImageFetcher);
    }
 
    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return, for example after a detail screen.
        adapter.notifyDataSetChanged();
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

        // Both GPS results come back from the position prompt. GPS_MANUAL opens the map picker. GPS_CANCEL
        // marks that there is no position, so later fetches omit pLat and pLong.
        if(requestCode == Constants.GPS && resultCode==Constants.GPS_MANUAL){
        	// GPS_MANUAL opens the map picker, started from the activity under the same GPS
        	// request code.
        	Intent intent = new Intent(getActivity(), MapsActivity.class);
			getActivity().startActivityForResult(intent, Constants.GPS);
			
        } else if(requestCode == Constants.GPS && resultCode==Constants.GPS_CANCEL){
        	// The flag persists in preferences, so every later fetch omits the position, not only
        	// this one.
        	userDetails.edit().putBoolean(".userNoPosition", true).apply();
        	newPage = false;
        	fetchTPromotion(1, page*pageItems);
        	Log.i(TAG, "GPS dismiss");
        	
        } else if(requestCode == Constants.GPS){
        	// Any other GPS result falls through to here. When neither a GPS fix nor a manual
        	// position is available, the screen shows the no-result text instead of fetching.
        	boolean manualPosition = userDetails.getBoolean(".userManualPosition", false);
    		GPSTracker gps = new GPSTracker(getActivity());
    		if(!gps.canGetLocation()&&!manualPosition){
				progressBar.setVisibility(View.INVISIBLE);
				noResult.setVisibility(View.VISIBLE);
			}else{
				newPage = false;
				fetchTPromotion(1, page*pageItems);
			}
    		    		        	
        } else if(resultCode == Constants.STOP){
    		// A STOP result reloads all shown pages, as a pull-to-refresh would.
    		newPage = false;
        	fetchTPromotion(1, page*pageItems);
        	
    	}else if(resultCode == Constants.ERROR_SERVER_CONNECTION){
    		// Result ERROR_SERVER_CONNECTION restores the controls without new data: the footer button after a page
    		// load, whose page is stepped back, or the spinner and refresh state otherwise.
    		if(newPage){
    			page--;
    			footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
    			addMoreBtn.setVisibility(View.VISIBLE);
    			addMoreBtn.setText(R.string.promo_more_results);
    			addMoreBtn.setClickable(true);
    		}else{
    			progressBar.setVisibility(View.INVISIBLE);
    			pulltorefresh.onRefreshComplete();
    		}
    		pulltorefresh.setEnabled(true);
		}
	}
		
	/**
	 * Merges a fetch result into the list and then restores every control that fetchTPromotion or
	 * a footer tap disabled. The scroll offset is captured first and re-applied after the adapter
	 * updates, so the view does not jump to the top. A null msg keeps the previous empty-list
	 * text.
	 */
	public void setPromotionList(List<Promotion> promotionListNew, String msg){
		int index = listView.getFirstVisiblePosition();
		int top = (listView.getChildAt(0) == null) ? 0 : listView.getChildAt(0).getTop();
		if(newPage){
			if(promotionListNew.size()==0){
				// An empty "more" page undoes the increment made by the footer tap, so the next
				// tap asks for the same page again.
				page--;
			}else{
				promotionList.addAll(promotionListNew);
			}
		}else{
			promotionList = promotionListNew;
		}
		// The footer is kept only when the list fills every requested page and the latest batch
		// was not empty. For example, page 2 with pageItems 10 keeps it for 20 rows but drops it
		// for 17.
		if(promotionList.size()>=page*pageItems && promotionListNew.size()!=0){
			// The footer is removed before it is added back, so repeated results never attach a
			// second copy.
			listView.removeFooterView(footer);
			listView.addFooterView(footer);
		}else{
			listView.removeFooterView(footer);
		}
		if(msg!=null){
			noResult.setText(msg);
		}
		noResult.setVisibility(promotionList.size()>0?View.GONE:View.VISIBLE);
		
		adapter.setPromotionList(promotionList);
		adapter.notifyDataSetChanged();
		// The adapter is attached only on the first result and reused afterwards.
		if(listView.getAdapter() == null){
			listView.setAdapter(adapter);
		}
		listView.setSelectionFromTop(index, top);
		progressBar.setVisibility(View.INVISIBLE);
		pulltorefresh.onRefreshComplete();
		pulltorefresh.setEnabled(true);
		addMoreBtn.setText(R.string.promo_more_results);
		addMoreBtn.setClickable(true);
		addMoreBtn.setVisibility(View.VISIBLE);
		footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
	}

	/**
	 * Disabling pull-to-refresh first marks a load as running. If showGPSAlert returns true, no
	 * request is sent and it stays disabled here. The parameters shadow the fields, so callers
	 * choose the range, while the fields keep the pagination state.
	 */
	private void fetchTPromotion(int page, int pageItems) {
		pulltorefresh.setEnabled(false);
		HttpParams params = new HttpParams();
		boolean noPosition = userDetails.getBoolean(".userNoPosition", false);
		if(((GenericActivity) getActivity()).showGPSAlert()){
			return;
		}
		
		// The position is sent only while ".userNoPosition" is unset.
		if(!noPosition){
			LatLng point = ((GenericActivity) getActivity()).getPosition();
			params.put("pLat", point.latitude);
			params.put("pLong", point.longitude);
		}
		
		long userId = userDetails.getLong(".tUserId", -1);
		// The server gets the range as "page,size", for example "1,30" for a refresh of three
		// pages.
		params.put("page", page+","+pageItems);
		params.put("userId", userId);
		AsyncFetchPromotionList asyncFetchPromotionList = new AsyncFetchPromotionList(this, params);
		asyncFetchPromotionList.execute(PromoxUtils.getManifestMetadata(PreferredPromoListFragment.this.getActivity(), "PROMOX_SERVER_ADDRESS")+PromoxUtils.getManifestMetadata(PreferredPromoListFragment.this.getActivity(), "PROMOX_API_VERSION")+"/likes/promotions/getByUserId");
	}
}
