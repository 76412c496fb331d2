/*
 * Lists the stored user's locked promotions, fetching them page by page from the transactions
 * history endpoint and rendering them through HistoryLockListFragmentAdapter. fetchHistory starts
 * each request and disables pull-to-refresh, and that disabled state serves as the busy flag that
 * the "more" button and the refresh listener both check. setPromotionLockedList takes each fetched
 * list, either appending or replacing it depending on newPage. It then updates the footer,
 * restores the scroll position and clears every loading indicator. onActivityResult handles the
 * STOP and connection-error codes. The adapter and image fetcher come from onActivityCreated, so
 * results must not arrive before it runs.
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

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.asynctask.AsyncFetchLock;
import it.telvelia.promox.customer.asynctask.AsyncFetchUserHistory;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshBase;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshListView;
import it.telvelia.promox.customer.entity.PromotionLocked;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

import java.util.List;

/**
 * Shows the user's locked promotions in pages of pageItems rows. The footer button appends the
 * next page. Pull-to-refresh and result code STOP reload every page loaded so far in a single
 * request.
 */
public class HistoryLockListFragment extends Fragment {

    public static final String FRAGMENT_TAG = HistoryLockListFragment.class.getSimpleName();

    /**
     * Null until the first result arrives. A reload replaces it, and a "more" load appends to it
     * in place.
     */
    private List<PromotionLocked> promotionLockedList;
    private ListView listView;
    private PullToRefreshListView pulltorefresh;
    private ProgressBar progressBar;
    private TextView noResult;

    /**
     * page is the number of pages loaded so far, starting at 1, and pageItems is the page size
     * taken from Constants.PAGE_ITEMS. Together they size a full reload: after two "more" clicks
     * page is 3.
     */
    private int page = 1, pageItems;
    private long userId;
    /**
     * True only while the pending request is a "more" append. It tells setPromotionLockedList and
     * the error handler which case they are finishing.
     */
    private boolean newPage = false;
    private Button addMoreBtn;
    /**
     * Holds the "more" button and its progress layout. setPromotionLockedList attaches it only
     * while the last page came back full.
     */
    private View footer = null;

    private HistoryLockListFragmentAdapter adapter = null;
    private ImageFetcher mImageFetcher;

    @SuppressLint("InflateParams")
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // track screen view
        Tracker tracker = AnalyticsTrackerApplication.tracker;
        tracker.setScreenName(GAScreenView.PROMO_HISTORY_LIST.toString());
        tracker.send(new HitBuilders.AppViewBuilder().build());

        final ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {

            LayoutInflater inflator = getActivity().getLayoutInflater();
            // A throwaway LinearLayout parent with attachToRoot false gives the bar view proper
            // layout params without attaching it anywhere.
            View v = inflator.inflate(R.layout.custom_action_bar, new LinearLayout(getActivity()), false);
            actionBar.setCustomView(v);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                actionBar.setHomeButtonEnabled(true);
            }

        }

        pageItems = Constants.PAGE_ITEMS;

        SharedPreferences shPref = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // Falls back to -1 when no user id is stored, and that value is sent to the server
        // unchanged.
        userId = shPref.getLong(".tUserId", -1);

        View rootView = inflater.inflate(R.layout.fragment_history_lock_list, container, false);

        pulltorefresh = (PullToRefreshListView) rootView.findViewById(R.id.lockedPromotionsListView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        noResult = ((TextView) rootView.findViewById(R.id.noPromotionsFound));
        // Listeners and the footer go on the inner ListView, not on the pull-to-refresh wrapper.
        listView = pulltorefresh.getRefreshableView();

        // Inflated with a null root, which is what the InflateParams suppression covers.
        footer = getActivity().getLayoutInflater().inflate(R.layout.generic_list_footer, null);
        addMoreBtn = (Button) footer.findViewById(R.id.addMoreButton);

        addMoreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored while another load runs (pull-to-refresh disabled), as its result would
                // then be appended.
                if (!pulltorefresh.isEnabled())
                    return;
                // The button is hidden and its spinner shown before the request goes out. page is
                // raised first so the request names the new page. An empty result or a connection
                // error steps it back again.
                addMoreBtn.setClickable(false);
                addMoreBtn.setVisibility(View.GONE);
                footer.findViewById(R.id.progressBarLyt).setVisibility(View.VISIBLE);
                newPage = true;
                page++;
                fetchHistory(page, pageItems);
            }
        });

        pulltorefresh.setDisableScrollingWhileRefreshing(true);
        pulltorefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (pulltorefresh.isEnabled()) {
                    newPage = false;
                    // A reload fetches everything shown so far as one page starting at 1: with
                    // page 3 and pageItems 10 the parameter is "1,30". newPage is false, so the
                    // result replaces the list.
                    fetchHistory(1, page * pageItems);
                } else {
                    // While another load runs, the pull gesture is closed at once without sending
                    // a request.
                    pulltorefresh.onRefreshComplete();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter reports the position as the id, while header and footer rows report
                // -1 through Android's HeaderViewListAdapter, so only data rows pass.
                if (id >= 0) {
                    HttpParams params = new HttpParams();
                    // List positions are offset by one against promotionLockedList, so position 1
                    // maps to index 0.
                    params.put("id", promotionLockedList.get(position - 1).getId());
                    params.put("accountId", userId);

                    String url;
                    url = PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS")
                            + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION")
                            + "/locks/getById";

                    new AsyncFetchLock(HistoryLockListFragment.this, params).execute(url);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Image loading pauses during a fling only before Honeycomb, and any other scroll
                // state resumes it. mImageFetcher is set in onActivityCreated.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {

                    if (!PromoxUtils.hasHoneycomb())
                        mImageFetcher.setPauseWork(true);

                } else {
                    mImageFetcher.setPauseWork(false);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        });

        // The initial load always starts from a single first page, whatever these fields held
        // before.
        page = 1;
        newPage = false;
        fetchHistory(page, pageItems);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast requires the hosting activity to be a GenericActivity.
        mImageFetcher = ((GenericActivity) getActivity()).getImageFetcher();
        // promotionLockedList is normally still null here. The adapter receives the real list
        // later through its own setPromotionLockedList.
        adapter = new HistoryLockListFragmentAdapter(getActivity(), promotionLockedList, mImageFetcher);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // STOP reloads all loaded pages. ERROR_SERVER_CONNECTION leaves the list untouched, clears the spinner that
        // matches the pending request, stepping back the page of a failed "more", and re-enables
        // refresh.
        if (resultCode == Constants.STOP) {

            newPage = false;
            // Uses the same one-request reload as pull-to-refresh, sized by the pages already
            // loaded.
            fetchHistory(1, page * pageItems);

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
    }

    /**
     * Records the first visible row and its pixel offset before the data changes, and
     * setSelectionFromTop restores them at the end so the list does not jump after an append or
     * reload.
     */
    public void setPromotionLockedList(List<PromotionLocked> promotionLockedList) {

        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        if (newPage) {
            // An empty "more" result steps page back and keeps the current rows.
            if (promotionLockedList.size() == 0)
                this.page--;
            else
                this.promotionLockedList.addAll(promotionLockedList);
        } else {
            this.promotionLockedList = promotionLockedList;
        }

        // The footer stays only when the list holds at least page * pageItems rows and the latest
        // result was non-empty, meaning the last page came back full. With pageItems 10 and page
        // 2, 20 rows keep it and 17 rows drop it. Removing the footer first keeps it from being
        // added twice.
        if ((this.promotionLockedList.size() >= this.page * pageItems) && (promotionLockedList.size() != 0)) {
            listView.removeFooterView(footer);
            listView.addFooterView(footer);
        } else {
            listView.removeFooterView(footer);
        }

        this.noResult.setVisibility(this.promotionLockedList.size() > 0 ? View.GONE : View.VISIBLE);

        adapter.setPromotionLockedList(this.promotionLockedList);
        adapter.notifyDataSetChanged();

        // The adapter is attached only on the first result; later calls reuse it.
        if (listView.getAdapter() == null)
            listView.setAdapter(adapter);

        listView.setSelectionFromTop(index, top);

        // Both the list spinner and the footer spinner are reset whatever kind of load finished.
        // Refresh is re-enabled here, which ends the busy state.
        progressBar.setVisibility(View.INVISIBLE);
        pulltorefresh.onRefreshComplete();
        pulltorefresh.setEnabled(true);

        addMoreBtn.setText(R.string.promo_more_results);
        addMoreBtn.setClickable(true);
        addMoreBtn.setVisibility(View.VISIBLE);
        footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
    }

    /**
     * Refresh stays disabled until setPromotionLockedList or result code ERROR_SERVER_CONNECTION re-enables it. The
     * page parameter is sent as "page,size", e.g. "1,45".
     */
    private void fetchHistory(int page, int pageItems) {

        // Marks a load as in flight. The "more" click and onRefresh both refuse to start another
        // request while refresh is disabled.
        pulltorefresh.setEnabled(false);

        HttpParams params = new HttpParams();
        params.put("userId", userId);
        params.put("page", page + "," + pageItems);

        new AsyncFetchUserHistory(this, params).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS")
                + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION")
                + "/transactions/history");
    }
}
