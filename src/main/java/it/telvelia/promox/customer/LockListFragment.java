/*
 * Lists the user's locked promotions page by page, with pull-to-refresh and a footer "more"
 * button. fetchTLock disables pull-to-refresh and starts AsyncFetchLockList. Loaded data arrives
 * through setPromotionLockedList, which appends rows for a "more" load or replaces the list
 * otherwise, then re-enables the controls. The shared page, pageItems and newPage fields tie
 * together the footer button, refresh, error handling in onActivityResult and footer visibility.
 * Tapping a row starts AsyncFetchLock for that lock. onCreateView starts the first fetch before
 * onActivityCreated builds the adapter that setPromotionLockedList uses.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.asynctask.AsyncFetchLock;
import it.telvelia.promox.customer.asynctask.AsyncFetchLockList;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshBase;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshListView;
import it.telvelia.promox.customer.entity.PromotionLocked;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

import java.util.List;

@SuppressLint("ValidFragment")
public class LockListFragment extends Fragment{

	/**
	 * The tag is the simple class name.
	 */
	public static final String FRAGMENT_TAG = LockListFragment.class.getSimpleName();
	
	private PullToRefreshListView	pulltorefresh;	
	private ListView 				listView;
	private ProgressBar 			progressBar;
	private TextView 				noResult;
		
	/**
	 * Counts the pages loaded so far. Refreshes request page 1 with page*pageItems rows to reload
	 * everything in one call; for example, pageItems 10 and page 3 send "1,30".
	 */
	private int						page = 1;
	private int						pageItems;
	/**
	 * Read from preferences, defaulting to -1. It is sent as "id" for the list and as "accountId"
	 * for a single lock.
	 */
	private long					userId; 
	
	private Button					addMoreBtn;
		
	private ImageFetcher 			mImageFetcher;
	
	/**
	 * Holds every loaded row: it is replaced on refresh and extended on "more", and the adapter is
	 * given this same list.
	 */
	private List<PromotionLocked> 	promotionLockedList;
	/**
	 * True only while a "more" load is pending. It decides between append and replace, and which
	 * controls an ERROR_SERVER_CONNECTION result restores.
	 */
	private boolean					newPage = false;
	/**
	 * Holds the "more" button and its progress layout; it stays in the list only while the last
	 * load filled its page.
	 */
	private View 					footer = null;;
	
	private LockListFragmentAdapter adapter = null;
	
	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Tracker tracker = AnalyticsTrackerApplication.tracker;
		tracker.setScreenName(GAScreenView.PROMO_LOCKS_LIST.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			View customActionBarView = getActivity().getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(getActivity()), false);
			actionBar.setCustomView(customActionBarView);
	        
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setDisplayShowCustomEnabled(true);  
	        actionBar.setDisplayShowTitleEnabled(false);

	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        	actionBar.setHomeButtonEnabled(true);
		}
		
		pageItems = Constants.PAGE_ITEMS;
		
		final SharedPreferences pref = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		userId = pref.getLong(".tUserId", -1);
		
		View rootView = inflater.inflate(R.layout.fragment_lock_list, container, false);
		
		pulltorefresh = (PullToRefreshListView) rootView.findViewById(R.id.lockedPromotionsListView);
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		
		noResult = (TextView) rootView.findViewById(R.id.noPromotionsFound);
		
		// The pull-to-refresh header occupies position 0 of this list, so row positions are
		// shifted by one.
		listView = pulltorefresh.getRefreshableView();	 
		
		// Inflated with a null root, which is why the InflateParams lint check is suppressed.
		footer = getActivity().getLayoutInflater().inflate(R.layout.generic_list_footer, null);		
		addMoreBtn = (Button) footer.findViewById(R.id.addMoreButton);
		addMoreBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While another load runs (pull-to-refresh disabled) the tap is ignored, or its
				// newPage would append that load's full list.
				if (!pulltorefresh.isEnabled())
					return;
				// The button stays hidden and unclickable until setPromotionLockedList or result
				// ERROR_SERVER_CONNECTION restores it, so the same page cannot be requested twice.
				addMoreBtn.setClickable(false);
				addMoreBtn.setVisibility(View.GONE);
				
				footer.findViewById(R.id.progressBarLyt).setVisibility(View.VISIBLE);
				
				// newPage is set before the fetch so that the result is appended. page is
				// incremented now and stepped back again if the page comes back empty or the load
				// fails.
				newPage = true;
				page++;
				fetchTLock(page, pageItems);									
			}
		});
		
		// Set a listener to be invoked when the list should be refreshed.
		pulltorefresh.setDisableScrollingWhileRefreshing(true);
		pulltorefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {           
			@Override
			public void onRefresh() {
				// A disabled control means a load is running, so the refresh spinner is completed
				// at once instead of starting a second request.
				if (pulltorefresh.isEnabled()){
					newPage = false;
					fetchTLock(1, page*pageItems);	
				} else {	
					pulltorefresh.onRefreshComplete();
				}			
			}
		});
		
		listView.setOnItemClickListener(new OnItemClickListener() {	 
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {		
				// ListView's header wrapper reports id -1 for header and footer rows, so taps on
				// those rows are ignored.
				if (id >= 0) {
					// position is shifted by one because of the pull-to-refresh header
					HttpParams params = new HttpParams();
					params.put("id", promotionLockedList.get(position - 1).getId());
					params.put("accountId", userId);
					new AsyncFetchLock(LockListFragment.this, params).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/locks/getById");
				}
			}
		});
		
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// A fling pauses image loading only before Honeycomb; every other scroll state
				// resumes it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
		            if (!PromoxUtils.hasHoneycomb())
		            	mImageFetcher.setPauseWork(true);
		        } else {
		        	mImageFetcher.setPauseWork(false);
		        }
			}
			
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});

		// Each view creation starts over at page 1 in replace mode.
		page = 1;		
		newPage = false;
		fetchTLock(page, pageItems);		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Casting to GenericActivity means the host must be one. The adapter is created here,
		// after onCreateView has already started the first fetch.
		mImageFetcher = ((GenericActivity) getActivity()).getImageFetcher();
		
		adapter = new LockListFragmentAdapter(getActivity(), promotionLockedList, mImageFetcher);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows on return, for example after the detail screen closes.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// STOP reloads all loaded pages. ERROR_SERVER_CONNECTION restores the footer button, stepping back the page of
		// the failed "more", or the refresh controls, without changing the list.
		if (resultCode == Constants.STOP) {
			newPage = false;
			fetchTLock(1, page*pageItems);	
		} else if (resultCode == Constants.ERROR_SERVER_CONNECTION){
			if (newPage){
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
				
		// LOCK_NEW leaves this screen through the activity's back handling.
		if (resultCode == Constants.LOCK_NEW) {
			getActivity().onBackPressed();
		} 
	}

	/**
	 * The first visible index and the pixel offset of the top child are saved here and reapplied
	 * with setSelectionFromTop after the data changes, so the list does not jump.
	 */
	public void setPromotionLockedList(List<PromotionLocked> promotionLockedList) {
		// We need to restore the previous ListView scroll position
	    final int index = listView.getFirstVisiblePosition();
	    final View v = listView.getChildAt(0);
	    final int top = (v == null) ? 0 : v.getTop();
	    
	    if (newPage){
	    	// An empty "more" page steps page back, so the next tap asks for the same page again;
	    	// the list is unchanged.
	    	if (promotionLockedList.size() == 0)
	    		page--;
	    	else
	    		this.promotionLockedList.addAll(promotionLockedList);
	    }
	    else{
	    	this.promotionLockedList = promotionLockedList;   		
	    }
	    
	    // The footer is kept only when the total reaches page*pageItems. For example, with
	    // pageItems 10 and page 2, 20 rows keep the footer and 15 remove it. Removing before
	    // adding prevents a second footer.
	    if (this.promotionLockedList.size() < page*pageItems || promotionLockedList.size() == 0)
	    	listView.removeFooterView(footer);
	    else{		
	    	listView.removeFooterView(footer);
	    	listView.addFooterView(footer);
	    }
	    
	    noResult.setVisibility(this.promotionLockedList.size() > 0 ? View.GONE : View.VISIBLE);
            
	    adapter.setPromotionLockedList(this.promotionLockedList);	    
	    adapter.notifyDataSetChanged();
	    
	    // The adapter is attached once; later calls rely on notifyDataSetChanged alone.
	    if(listView.getAdapter() == null){
	    	listView.setAdapter(adapter);        
	    }
	    listView.setSelectionFromTop(index, top);
	    
	    //reset
	    progressBar.setVisibility(View.INVISIBLE);
		// Re-enabling pull-to-refresh is what lets refreshes and "more" taps through again.
		pulltorefresh.onRefreshComplete();
		pulltorefresh.setEnabled(true);
		
		addMoreBtn.setText(R.string.promo_lock_more_results);
		addMoreBtn.setClickable(true);
		addMoreBtn.setVisibility(View.VISIBLE);
		footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
	}
	
	private void fetchTLock(int page, int pageItems) {
		// Stays disabled until setPromotionLockedList or an ERROR_SERVER_CONNECTION result
		// re-enables it; both the refresh listener and the "more" button check this flag.
		pulltorefresh.setEnabled(false);
		
		HttpParams params = new HttpParams();
		params.put("id", userId);
		// Sent as "page,count", for example "2,10" for the second page of ten.
		params.put("page", page+","+pageItems);
		new AsyncFetchLockList(LockListFragment.this, params).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/locks/getByUserId");
	}
}
