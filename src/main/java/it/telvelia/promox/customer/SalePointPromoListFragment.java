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
import it.telvelia.promox.customer.asynctask.AsyncFetchSalePointPromotionList;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshBase;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshListView;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.entity.SalePoint;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;
import it.telvelia.promox.customer.service.GPSTracker;

import java.util.List;

/**
 * The lint check is suppressed for the argument constructor. salePoint is set through it and kept
 * in the arguments, from which onCreateView reads it back when the system recreates the fragment;
 * onCreateView and fetchTPromotion both read it.
 */
@SuppressLint("ValidFragment")
public class SalePointPromoListFragment extends Fragment {
    private static final String TAG = SalePointPromoListFragment.class.getName();
    public static final String FRAGMENT_TAG = SalePointPromoListFragment.class.getSimpleName();
    private PullToRefreshListView pulltorefresh;
    private List<Promotion> promotionList;
    private ProgressBar progressBar;
    private Button addMoreBtn;
    /**
     * Pages are counted from 1, with pageItems (15) rows each. After three "more" taps page is 4,
     * and a refresh reloads 60 rows as a single first page.
     */
    private int page = 1;
    private int pageItems;
    private boolean newPage = false; //New page is selected when user press addMoreBtn
    private TextView noResult;
    private View footer = null;
    private ListView listView;
    private PromoListFragmentAdapter adapter = null;
    private ImageFetcher mImageFetcher;
    private long userId;
    private SharedPreferences userDetails = null;
    private SalePoint salePoint;

    public SalePointPromoListFragment() {
        //Empty
    }

    public SalePointPromoListFragment(SalePoint salePoint) {
        this.salePoint = salePoint;
        Bundle args = new Bundle();
        args.putSerializable(GenericActivity.X_SALE_POINT, salePoint);
        setArguments(args);
    }

    @SuppressLint("InflateParams")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sale_point_promo_list, container, false);
        salePoint = (SalePoint)getArguments().getSerializable(GenericActivity.X_SALE_POINT);

        // Sending data to Google Analytics
        Tracker t = AnalyticsTrackerApplication.tracker;
        t.setScreenName(GAScreenView.SALE_POINT_PREFERRED_PROMO_LIST.toString());
        t.send(new HitBuilders.AppViewBuilder().build());

        // Setting custom ActionBar
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            View customActionBar = getActivity().getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(getActivity()), false);
            actionBar.setCustomView(customActionBar);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) actionBar.setHomeButtonEnabled(true);
        }

        pageItems = Constants.PAGE_ITEMS;

        // Fetch preference
        userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        userId = userDetails.getLong(".tUserId", -1);

        pulltorefresh = (PullToRefreshListView)rootView.findViewById(R.id.activePromotionsListView);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        noResult = (TextView)rootView.findViewById(R.id.noPromotionsFound);

        //Setting Bar title
        TextView titleBarLbl = (TextView)rootView.findViewById(R.id.lblTitleBar);
        titleBarLbl.setText(salePoint.getName());

        // Get ListView from Pull To Refresh view
        listView = pulltorefresh.getRefreshableView();

        // Setup footer
        footer = getActivity().getLayoutInflater().inflate(R.layout.generic_list_footer, null);
        addMoreBtn = (Button)footer.findViewById(R.id.addMoreButton);
        addMoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored while another load runs (pull-to-refresh disabled), as its result would
                // then be appended.
                if (!pulltorefresh.isEnabled())
                    return;
                // The button stays hidden and unclickable until setPromotionList or result ERROR_SERVER_CONNECTION
                // restores it, so one fetch cannot bump page twice.
                addMoreBtn.setClickable(false);
                addMoreBtn.setVisibility(View.GONE);
                footer.findViewById(R.id.progressBarLyt).setVisibility(View.VISIBLE);

                newPage = true;
                // The page is advanced before the answer arrives; setPromotionList steps it back
                // if that page comes back empty, and result ERROR_SERVER_CONNECTION if the fetch fails.
                page++;
                fetchTPromotion(page, pageItems);
            }
        });

        // Disabling scrolling while refreshing
        pulltorefresh.setDisableScrollingWhileRefreshing(true);

        // Set a listener to be invoked when the list should be refreshed.
        pulltorefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // fetchTPromotion disables the view while a request runs, so a pull during a fetch
                // only ends the refresh animation.
                if (pulltorefresh.isEnabled()) {
                    newPage = false;
                    // A refresh asks for everything shown so far in one page, for example "1,45"
                    // after three pages, so the result replaces the list instead of appending.
                    fetchTPromotion(1, page * pageItems);
                } else {
                    pulltorefresh.onRefreshComplete();
                }
            }
        });

        //ListView listener (open the clicked item)
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // Non-data rows such as the footer report a negative id and are ignored. The -1
                // below assumes exactly one row ahead of the data.
                if (arg >= 0) {
                    HttpParams httpParams = new HttpParams();
                    httpParams.put("id", promotionList.get(position - 1).getId());
                    httpParams.put("accountId", userId);

                    new AsyncFetchPromotion(getActivity(), httpParams).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/promotions/getDetails");
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image loading is paused only while flinging on pre-Honeycomb devices; any other
                // state resumes it.
                if (scrollState == SCROLL_STATE_FLING) {
                    if (!PromoxUtils.hasHoneycomb())
                        mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        //Fetching promos
        page = 1;
        newPage = false;
        fetchTPromotion(page, pageItems);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fetches image
        mImageFetcher = ((GenericActivity)getActivity()).getImageFetcher();

        //Listview initialization
        adapter = new PromoListFragmentAdapter(getActivity(), promotionList, mImageFetcher);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is created in onActivityCreated, which runs after onCreateView.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case Constants.GPS : // Request code
                // MapsActivity is started from the activity with the same code GPS, so its result
                // comes back through ShowFragmentActivity and lands here again.
                if (resultCode == Constants.GPS_MANUAL) { // Result position
                    // Start Map Activity and get result
                    final Intent intent = new Intent(getActivity(), MapsActivity.class);
                    getActivity().startActivityForResult(intent, Constants.GPS);
                } else if (resultCode == Constants.GPS_CANCEL) { // Result dismiss
                    // With this flag set, fetchTPromotion leaves out pLat and pLong.
                    userDetails.edit().putBoolean(".userNoPosition", true).apply();
                    newPage = false;
                    fetchTPromotion(1, page * pageItems);

                    Log.i(TAG, "GPS dismiss");
                } else { // Result canceled
                    boolean manualPosition = userDetails.getBoolean(".userManualPosition", false);
                    GPSTracker gps = new GPSTracker(getActivity());

                    if(!gps.canGetLocation() && !manualPosition) {
                        // GPS can not be detected and user does not changed his position
                        userDetails.edit().putBoolean(".userNoPosition", true).apply();
                        newPage = false;
                        fetchTPromotion(1, page * pageItems);

                        Log.i(TAG, "GPS dismiss");
                    } else { // User changed his position
                        newPage = false;
                        fetchTPromotion(1, page * pageItems);
                    }
                }
                break;
            default:
                // STOP reloads everything shown. ERROR_SERVER_CONNECTION changes no data; it clears the loading state
                // that started the fetch, either the footer (stepping back the page the failed
                // "more" asked for) or the top progress bar and refresh.
                if (resultCode == Constants.STOP) {
                    newPage = false;
                    fetchTPromotion(1, page * pageItems);
                } else if (resultCode == Constants.ERROR_SERVER_CONNECTION) {
                    if (newPage) {
                        page--;
                        footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
                        addMoreBtn.setVisibility(View.VISIBLE);
                        addMoreBtn.setText(R.string.promo_more_results);
                        addMoreBtn.setClickable(true);
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        pulltorefresh.onRefreshComplete();
                    }
                    pulltorefresh.setEnabled(true);
                }
                break;
        }
    }

    public void setPromotionList(List<Promotion> _promotionList, String details) {
        // Saving first visible item of listview
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        if (newPage) {
            if (_promotionList.size() == 0) {
                // An empty extra page is rolled back so the next "more" asks for the same page
                // again.
                page--;
            } else {
                promotionList.addAll(_promotionList);
            }
        } else {
            // Refresh and first load replace the whole list.
            promotionList = _promotionList;
        }

        // Show the footer only when the last page came back full
        if (promotionList.size() >= page * pageItems && _promotionList.size() != 0) {
            listView.removeFooterView(footer);
            listView.addFooterView(footer);
        } else {
            listView.removeFooterView(footer);
        }

        if (details != null) noResult.setText(details);
        noResult.setVisibility((promotionList.size() > 0) ? View.GONE : View.VISIBLE);
        adapter.setPromotionList(promotionList);
        adapter.notifyDataSetChanged();

        // The adapter is attached on the first result only; after that notifyDataSetChanged is
        // enough.
        if (listView.getAdapter() == null) {
            listView.setAdapter(adapter);
        }

        // Restoring first visible item
        listView.setSelectionFromTop(index, top);

        progressBar.setVisibility(View.INVISIBLE);
        pulltorefresh.onRefreshComplete();
        pulltorefresh.setEnabled(true);

        addMoreBtn.setText(R.string.promo_more_results);
        addMoreBtn.setClickable(true);
        addMoreBtn.setVisibility(View.VISIBLE);
        footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
    }

    //****************************************
    // http query
    //****************************************

    private void fetchTPromotion(int page, int pageItems) {
        // The view stays disabled until setPromotionList or result ERROR_SERVER_CONNECTION re-enables it; onRefresh
        // checks this flag.
        pulltorefresh.setEnabled(false);

        HttpParams params = new HttpParams();
        boolean noPosition = userDetails.getBoolean(".userNoPosition", false);

        // When showGPSAlert() returns true no request is sent, and the view stays disabled from
        // the line above.
        if (!((GenericActivity)getActivity()).showGPSAlert()) {
            if (!noPosition) {
                LatLng point = ((GenericActivity)getActivity()).getPosition();
                Double lat = point.latitude;
                Double lng = point.longitude;

                params.put("pLat", lat);
                params.put("pLong", lng);
            }

            params.put("salePointId", salePoint.getId());
            params.put("accountId", userId);
            // The format is "page,count", e.g. "2,15" for the second page or "1,45" for a refresh.
            params.put("page", page + "," + pageItems);

            new AsyncFetchSalePointPromotionList(this, params).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/promotions/customer/getBySalePointId");
        }
    }
}
