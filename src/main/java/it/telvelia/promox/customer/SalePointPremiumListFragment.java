/*
 * Shows the premium sale points near the host activity's current position as a paged list, with
 * pull-to-refresh and a "more" footer button. fetchSalePoint disables pull-to-refresh, which also
 * serves as the busy flag, and starts AsyncFetchSalePointList with this fragment. setSalePointList
 * takes a batch and either appends it (newPage true) or replaces the list, then enables every
 * control again. page counts the pages loaded, so a refresh or a returning result reloads pages 1
 * to page in one request. onActivityResult handles results from the GPS request, from the details
 * screen and from failed connections, and the host activity must be a GenericActivity.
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
import android.text.TextUtils;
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
import it.telvelia.promox.customer.asynctask.AsyncFetchSalePointList;
import it.telvelia.promox.customer.asynctask.AsyncFetchSalePointPremium;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshBase;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshListView;
import it.telvelia.promox.customer.entity.SalePoint;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;
import it.telvelia.promox.customer.service.GPSTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

@SuppressLint("ValidFragment")
public class SalePointPremiumListFragment extends Fragment {

    /***Constants***/
    private static final String TAG = SalePointPremiumListFragment.class.getName();

    /***Attributes***/
    public static final String FRAGMENT_TAG = SalePointPremiumListFragment.class.getSimpleName();

    /**
     * This field is static, so every instance shares it and it survives fragment recreation. When
     * it is empty, fetchSalePoint sends no categoryIdList parameter.
     */
    public static String queryCategory = "";
    /**
     * Null until the first setSalePointList call. Item taps index into it by list position minus
     * one.
     */
    private List<SalePoint> salePointList;
    private ImageFetcher mImageFetcher;
    private ListView listView;
    private PullToRefreshListView pulltorefresh;
    private Button addMoreBtn;
    private ProgressBar progressBar;
    private int pageItems;
    /**
     * The highest page loaded so far. It is stepped back when a "more" request returns empty or
     * fails, so reload sizes of page × pageItems stay equal to what is shown.
     */
    private int page = 1;
    /**
     * True while the pending request is a "more" append. It is false for the first load and for
     * full reloads, which replace the list.
     */
    private boolean newPage = false;
    private View footer = null;
    private TextView noResult;
    private SalePointListFragmentAdapter adapter = null;
    private SharedPreferences userDetails = null;
    private long userId;
    /**
     * Index into salePointList of the last tapped item, read when a SALE_POINT_LIKE result comes
     * back.
     */
    private int selected;
    /**
     * Sent as the "range" parameter. A value of 0 or less omits it.
     */
    private int searchRange;

    @SuppressLint("InflateParams")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Tracker tracker = AnalyticsTrackerApplication.tracker;
        tracker.setScreenName(GAScreenView.SALE_POINT_PREMIUM_LIST.toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());

        /***************Action Bar*************/
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            View customNav = getActivity().getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(getActivity()), false);
            actionBar.setCustomView(customNav);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                actionBar.setHomeButtonEnabled(true);
            }
        }

        pageItems = Constants.PAGE_ITEMS;
        userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        userId = userDetails.getLong(".tUserId", -1);
        searchRange = Constants.DEFAULT_RANGE_VALUE;
        // The cast requires the host to be a GenericActivity. Users who are not logged in always
        // search with DEFAULT_RANGE_VALUE.
        if (((GenericActivity) getActivity()).isLogged()) {
            searchRange = userDetails.getInt(".searchRange", Constants.DEFAULT_RANGE_VALUE);
            if (!userDetails.getBoolean(".noRangeLimit", false)) {
                // When noRangeLimit is false, a stored range of 0 falls back to
                // DEFAULT_RANGE_VALUE. When it is true, the stored value is kept, so 0 stays 0 and
                // fetchSalePoint then sends no "range" parameter.
                searchRange = searchRange == 0 ? Constants.DEFAULT_RANGE_VALUE : userDetails.getInt(".searchRange", Constants.DEFAULT_RANGE_VALUE);
            }
        }
        // This only chooses the title text.
        boolean isSearchResult = userDetails.getBoolean(".isSearchResult", false);

        View rootView = inflater.inflate(R.layout.fragment_sale_point_premium_list, container, false);

        pulltorefresh = (PullToRefreshListView) rootView.findViewById(R.id.shopPremiumListView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noResult = (TextView) rootView.findViewById(R.id.noPromotionsFound);
        TextView titleBarLbl = (TextView) rootView.findViewById(R.id.lblTitleBar);
        titleBarLbl.setText(isSearchResult ? getActivity().getString(R.string.search_result_title) : getActivity().getString(R.string.menu_sale_point_premium_title));

        listView = pulltorefresh.getRefreshableView();

        // The footer is inflated once. setSalePointList attaches or removes it depending on
        // whether the last page came back full.
        footer = getActivity().getLayoutInflater().inflate(R.layout.generic_list_footer, null);
        addMoreBtn = (Button) footer.findViewById(R.id.addMoreButton);

        addMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while another load runs (pull-to-refresh disabled), as its result would
                // then be appended.
                if (!pulltorefresh.isEnabled())
                    return;
                addMoreBtn.setClickable(false);
                addMoreBtn.setVisibility(View.GONE);
                footer.findViewById(R.id.progressBarLyt).setVisibility(View.VISIBLE);
                // newPage makes setSalePointList append the batch, and it makes onActivityResult
                // give the footer button back on failure.
                newPage = true;
                ++page;
                fetchSalePoint(page, pageItems);
            }
        });

        pulltorefresh.setDisableScrollingWhileRefreshing(true);


        pulltorefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh is disabled while a load runs. In that case the gesture is only
                // closed, so its spinner does not stay up.
                if (pulltorefresh.isEnabled()) {
                    newPage = false;
                    // All loaded pages are fetched again from page 1 in one request, so the list
                    // keeps its length. For example, with page 3 it asks for page 1 with 3 ×
                    // pageItems items.
                    fetchSalePoint(1, page * pageItems);
                } else {
                    pulltorefresh.onRefreshComplete();
                }
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header and footer rows report a negative id, so taps on the "more" footer are
                // ignored. Data rows start at list position 1, hence the -1 offset into
                // salePointList. selected keeps that index so a later SALE_POINT_LIKE result updates the same
                // item.
                if (id >= 0) {
                    selected = position - 1;
                    HttpParams requestParams = new HttpParams();
                    requestParams.put("id", salePointList.get(position - 1).getId());
                    requestParams.put("accountId", userId);
                    new AsyncFetchSalePointPremium(getActivity(), requestParams).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/salepoints/getDetails");
                }
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // During a fling, image loading is paused only when PromoxUtils.hasHoneycomb() is
                // false, and any other scroll state resumes it. mImageFetcher is assigned in
                // onActivityCreated, which runs before the list can be scrolled.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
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

        // The first load always starts at page 1 as a replacement, whatever values the fields held
        // from an earlier view.
        page = 1;
        newPage = false;
        fetchSalePoint(page, pageItems);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mImageFetcher = ((GenericActivity) getActivity()).getImageFetcher();
        // The adapter is built from the host's image fetcher. setSalePointList hands it each new
        // list and attaches it to the list view the first time.
        adapter = new SalePointListFragmentAdapter(getActivity(), salePointList, mImageFetcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are redrawn on return, so a preferred flag changed by a SALE_POINT_LIKE result
        // shows up.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the GPS request is cancelled, no request is sent and only the empty message is
        // shown.
        if (requestCode == Constants.GPS && resultCode == Constants.GPS_CANCEL) {
            progressBar.setVisibility(View.INVISIBLE);
            noResult.setVisibility(View.VISIBLE);
        } else {
            // For request GPS, a reload is tried only when GPSTracker reports that a location is
            // available; otherwise the empty message is shown.
            if (requestCode == Constants.GPS) {
                GPSTracker gps = new GPSTracker(getActivity());
                if (gps.canGetLocation()) {
                    newPage = false;
                    fetchSalePoint(1, page * pageItems);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                    noResult.setVisibility(View.VISIBLE);
                }
            } else if (resultCode == Constants.SALE_POINT_PREMIUM) {
                newPage = false;
                fetchSalePoint(1, page * pageItems);
            } else if (resultCode == Constants.SALE_POINT_LIKE) {
                // This expects data with a "preferred" extra. Only the model is updated here, and
                // the row is redrawn in onResume.
                boolean preferred = data.getExtras().getBoolean("preferred");
                salePointList.get(selected).setPreferred(preferred);
            }
        }
        // Result ERROR_SERVER_CONNECTION restores the loading controls without new data. A "more" request gets its
        // footer button back, and its page is stepped back if the list load failed (not a failed
        // tap on a sale point); otherwise the progress bar and refresh state are reset.
        if (resultCode == Constants.ERROR_SERVER_CONNECTION) {
            if (newPage) {
                if (!pulltorefresh.isEnabled())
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

    }

    public void setSalePointList(List<SalePoint> salePointList, String details) {
        // The first visible row and its top offset are saved before the data changes and restored
        // by setSelectionFromTop. This keeps the list from jumping back after a refresh or an
        // append.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        if (newPage) {
            // An empty "more" page steps page back, so the next tap asks for the same page again.
            if (salePointList.size() == 0) {
                --page;
            } else
                this.salePointList.addAll(salePointList);
        } else
            this.salePointList = salePointList;
        // The footer is shown only when the list holds at least page × pageItems items and the
        // latest batch was not empty. For example, with pageItems 10 and page 2, 20 items show it
        // and 17 hide it. Removing it before adding it keeps a single footer.
        if (this.salePointList.size() >= page * pageItems && salePointList.size() != 0) {
            listView.removeFooterView(footer);
            listView.addFooterView(footer);
        } else
            listView.removeFooterView(footer);
        if (details != null)
            noResult.setText(details);
        noResult.setVisibility(this.salePointList.size() > 0 ? View.GONE : View.VISIBLE);
        adapter.setSalePointList(this.salePointList);
        adapter.notifyDataSetChanged();
        // The adapter is attached once, and later calls only notify it.
        if (listView.getAdapter() == null)
            listView.setAdapter(adapter);
        listView.setSelectionFromTop(index, top);
        progressBar.setVisibility(View.INVISIBLE);
        pulltorefresh.onRefreshComplete();
        // Enabling pull-to-refresh ends the busy state that fetchSalePoint started. The footer
        // then shows its button instead of its progress bar.
        pulltorefresh.setEnabled(true);
        addMoreBtn.setText(R.string.sale_point_more_results);
        addMoreBtn.setClickable(true);
        addMoreBtn.setVisibility(View.VISIBLE);
        footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
    }

    private void fetchSalePoint(int page, int pageItems) {
        // This is set first, so the "more" button and the pull gesture are ignored until
        // setSalePointList or an ERROR_SERVER_CONNECTION result enables it again. When the
        // activity reports no position, no request is sent.
        pulltorefresh.setEnabled(false);

        LatLng point = ((GenericActivity) getActivity()).getPosition();
        if (point != null) {
            Double lat = point.latitude;
            Double lng = point.longitude;
            try {
                long userId = userDetails.getLong(".tUserId", -1);
                HttpParams requestParams = new HttpParams();
                if (searchRange > 0) {
                    // The range is sent as URL-encoded text. UTF-8 is always supported, so the
                    // catch only satisfies the checked exception.
                    String searchRangeParam = URLEncoder.encode(String.valueOf(searchRange).replace(" ", "").trim(), "UTF-8");
                    requestParams.put("range", searchRangeParam);
                }
                requestParams.put("accountId", userId);
                requestParams.put("pLat", lat);
                requestParams.put("pLong", lng);
                requestParams.put("onlyPremium", true);
                // The format is "page,size". For example, a reload of three pages of 10 sends
                // "1,30".
                requestParams.put("page", page + "," + pageItems);
                if (!TextUtils.isEmpty(queryCategory))
                    requestParams.put("categoryIdList", queryCategory);
                // The list request uses the fixed "/1_2" path, while the details request uses the
                // PROMOX_API_VERSION metadata.
                new AsyncFetchSalePointList(this, requestParams).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + "/1_2/salepoints/getByRange");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

}
