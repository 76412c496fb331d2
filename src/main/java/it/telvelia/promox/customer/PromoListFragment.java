/*
 * Shows a paged list of promotions near the user's position, loaded from the server and refreshed
 * by pull-to-refresh or a "more" footer button. onCreateView sets up the action bar, reads the
 * user's preferences, wires the list listeners and starts the first load. fetchTPromotion builds
 * the request from the position and preferences and hands it to AsyncFetchPromotionList. Rows come
 * back through setPromotionList, while outcomes such as a server error come back as result codes
 * in onActivityResult. page, newPage and the enabled state of pull-to-refresh are shared by all
 * these paths, with the disabled state acting as a lock while a load runs.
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
import it.telvelia.promox.customer.custom.ComplexPreferences;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.preference.CategoryPref;
import it.telvelia.promox.customer.custom.preference.CategoryPrefList;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshBase;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshListView;
import it.telvelia.promox.customer.dialog.GenericConfirmDialog;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;
import it.telvelia.promox.customer.service.GPSTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint({ "ValidFragment" })
public class PromoListFragment extends Fragment
{
	private static final String TAG = PromoListFragment.class.getName();
	public static final String FRAGMENT_TAG = PromoListFragment.class.getSimpleName();
	
	// Null until the first setPromotionList; a refresh replaces it and a "more" load appends to
	// it.
	private List<Promotion> promotionList;
	private ImageFetcher mImageFetcher;

	private PullToRefreshListView pulltorefresh;
	private ListView listView;
	private ProgressBar progressBar;
	private TextView noResult;

	private GenericConfirmDialog confirmDialog; 

	private SharedPreferences userDetails;
	private ComplexPreferences complexPreferences;
	private long userId;
	private int searchRange, pageItems;

	// Highest page loaded so far, counting from 1; a refresh reloads pages 1 to page in one
	// request.
	private int page = 1;
	// True while the pending load is a "more" page, which makes setPromotionList append and makes
	// a server error step page back.
	private boolean newPage = false;

	private View footer = null;
	private Button addMoreBtn;

	private PromoListFragmentAdapter adapter = null;
	
	// Read from ".isSearchResult"; chooses the title and is sent to the server as "fromFilter".
	private boolean fromFilter = false;

	@SuppressLint("InflateParams")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Create view
		Tracker tracker = AnalyticsTrackerApplication.tracker;
		tracker.setScreenName(GAScreenView.PROMO_LIST.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());
		// Display action bar
		ActionBar actionBar = getActivity().getActionBar();
		if(actionBar != null)
		{
			// The throwaway LinearLayout only supplies layout params, since attachToRoot is false.
			View customActionBar = getActivity().getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(getActivity()), false);
			actionBar.setCustomView(customActionBar);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			if(Build.VERSION.SDK_INT >  Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				actionBar.setHomeButtonEnabled(true);
		}
		// Custom ListView items
		pageItems = Constants.PAGE_ITEMS;
		userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		complexPreferences = ComplexPreferences.getComplexPreferences(getActivity(), "userdetails", Context.MODE_PRIVATE);
		userId = userDetails.getLong(".tUserId", -1);
		searchRange = Constants.DEFAULT_RANGE_VALUE;
		// Not logged in keeps the default range. Logged in with ".noRangeLimit" false turns a
		// stored 0 into the default. With it true a stored 0 is kept, so fetchTPromotion later
		// sends an empty "range".
		if(((GenericActivity) getActivity()).isLogged())
		{
			searchRange = userDetails.getInt(".searchRange", Constants.DEFAULT_RANGE_VALUE);
			if(!userDetails.getBoolean(".noRangeLimit", false))
				searchRange = (searchRange == 0) ? Constants.DEFAULT_RANGE_VALUE : userDetails.getInt(".searchRange", Constants.DEFAULT_RANGE_VALUE);
		}
		
		fromFilter = userDetails.getBoolean(".isSearchResult", false);
		View rootView = inflater.inflate(R.layout.fragment_promo_list, container, false);
		pulltorefresh = (PullToRefreshListView) rootView.findViewById(R.id.activePromotionsListView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		noResult = (TextView) rootView.findViewById(R.id.noPromotionsFound);
		TextView titleBarLbl = (TextView) rootView.findViewById(R.id.lblTitleBar);
		titleBarLbl.setText((fromFilter) ? getActivity().getString(R.string.search_result_title) : getActivity().getString(R.string.menu_promo_title));
		listView = pulltorefresh.getRefreshableView();
		// Inflated with no parent; it is attached only in setPromotionList, when a full page has
		// arrived.
		footer = getActivity().getLayoutInflater().inflate(R.layout.generic_list_footer, null);
		addMoreBtn = (Button) footer.findViewById(R.id.addMoreButton);
		addMoreBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Ignored while another load runs (pull-to-refresh disabled), as its result would
				// then be appended.
				if(!pulltorefresh.isEnabled())
					return;
				// Hides the button and shows the footer spinner, then asks for just the next page.
				// Example: page 2 with pageItems 10 requests "3,10".
				addMoreBtn.setClickable(false);
				addMoreBtn.setVisibility(View.GONE);
				footer.findViewById(R.id.progressBarLyt).setVisibility(View.VISIBLE);
				newPage = true;
				page++;
				fetchTPromotion(page, pageItems);
			}
		});
		// Set a listener to be invoked when the list should be refreshed.  
		pulltorefresh.setDisableScrollingWhileRefreshing(true);
		pulltorefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
		{
			@Override
			public void onRefresh() 
			{ 
				// Refetches every loaded row in one request of page * pageItems, so with page 3
				// and pageItems 10 it sends "1,30". Clearing newPage makes setPromotionList
				// replace the list rather than append.
				if(pulltorefresh.isEnabled())
				{
					newPage = false;
					fetchTPromotion(1, page * pageItems);
				}
				else
				{
					// Answer the StopRefresh call
					pulltorefresh.onRefreshComplete();
				}					
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Header and footer rows of a ListView report a negative id, so this guard keeps
				// clicks on them out. position - 1 assumes exactly one row comes before the first
				// promotion.
				if(id >= 0)
				{
					HttpParams params = new HttpParams();
					params.put("id", promotionList.get(position - 1).getId());
					params.put("accountId", userId);

					// The details URL is the manifest's server address, then its API version, then
					// the endpoint path.
					new AsyncFetchPromotion(getActivity(), params).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
							PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/promotions/getDetails");
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() 
		{
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) 
			{
				// Image loading is paused during a fling only on versions before Honeycomb. Any
				// other scroll state resumes it; mImageFetcher is set in onActivityCreated.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) 
				{
					if (!PromoxUtils.hasHoneycomb()) 
					{
						mImageFetcher.setPauseWork(true);
					}
				} 
				else 
				{
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});
		// Initialize  page
		page = 1;
		newPage = false;
		fetchTPromotion(page, pageItems);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The host must be a GenericActivity, since the fetcher and the adapter both come from it.
		mImageFetcher = ((GenericActivity) getActivity()).getImageFetcher();
		adapter = new PromoListFragmentAdapter(getActivity(), promotionList, mImageFetcher);
	}

	@Override
	public void onResume() 
	{
		super.onResume();   
		// Relies on onActivityCreated having built the adapter.
		adapter.notifyDataSetChanged();
	}  

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request GPS comes back from the map. Result GPS_MANUAL opens the map again, GPS_CANCEL means GPS
		// was dismissed, and any other result reloads if a position is available.
		if((requestCode == Constants.GPS) && (resultCode == Constants.GPS_MANUAL))
		{
			// Open Prop map
			Intent intent = new Intent(getActivity(), MapsActivity.class);
			// Launched from the activity, so its result reaches this fragment only if the activity
			// passes it on.
			getActivity().startActivityForResult(intent, Constants.GPS);
		}
		else if((requestCode == Constants.GPS) && (resultCode == Constants.GPS_CANCEL))
		{
			progressBar.setVisibility(View.INVISIBLE);
			noResult.setVisibility(View.VISIBLE);
			Log.i(TAG, "GPS dismiss");
		}
		else if(requestCode == Constants.GPS)
		{
			// Get position from Prop map
			boolean manualPosition = userDetails.getBoolean(".userManualPosition", false);
			GPSTracker gps = new GPSTracker(getActivity());

			if(gps.canGetLocation() || manualPosition)
			{
				newPage = false;
				fetchTPromotion(1, page * pageItems);
			}
			else
			{
				progressBar.setVisibility(View.INVISIBLE);
				noResult.setVisibility(View.VISIBLE);
			}
		}
		else if(resultCode == Constants.STOP)
		{
			// Refresh from page 1
			newPage = false;
			fetchTPromotion(1, page * pageItems);
		}
		else if(resultCode == Constants.PENDING_FEEDBACK)
		{
			// Ask to open the pending feedback page
			String title = getActivity().getString(R.string.feedback_title);
			String message = getActivity().getString(R.string.feedback_pending_disclaimer);

			View.OnClickListener okBtnListener = new View.OnClickListener() 
			{
				@Override
				public void onClick(View arg0) 
				{
					((PromoxMainActivity)getActivity()).displayView(5);

					// Uses the field set just below, which is assigned before the dialog can be
					// clicked.
					confirmDialog.dismiss();
				}
			};

			confirmDialog = GenericConfirmDialog.newInstance();
			confirmDialog.setArguments(R.layout.dialog_confirm, title, message, okBtnListener, getActivity().getString(R.string.common_ok_btn) , getActivity().getString(R.string.common_close_btn));
			confirmDialog.show(getActivity().getFragmentManager(), "info_dialog_feedback_pending");
		}
		else if(resultCode == Constants.ERROR_SERVER_CONNECTION)
		{
			// Stop refreshing; a failed "more" steps its page back
			if(newPage)
			{
				page--;
				footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
				addMoreBtn.setVisibility(View.VISIBLE);
				addMoreBtn.setText(R.string.promo_more_results);
				addMoreBtn.setClickable(true);
			}
			else
			{
				progressBar.setVisibility(View.INVISIBLE);
				pulltorefresh.onRefreshComplete();
			}
			// Releases the lock set in fetchTPromotion, so pull-to-refresh and "more" work again.
			pulltorefresh.setEnabled(true);
		}
	}

	// Called with the rows from AsyncFetchPromotionList, and with details as an optional message
	// for the empty-list text. It merges or replaces the rows, decides whether another page may
	// exist, and resets the loading UI.
	public void setPromotionList(List<Promotion> promotionList, String details)
	{
		// save index and top position
		int index = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		if(newPage)
		{
			// Append items
			if(promotionList.size() == 0)
			{
				// An empty "more" page means that page does not exist, so page drops back.
				page--;
			}
			else
			{
				this.promotionList.addAll(promotionList);
			}
		}
		else
		{
			// Keeps the caller's list object, which later "more" loads append to.
			this.promotionList = promotionList;
		}

		// A footer is shown only when the list holds at least page * pageItems rows and this
		// response had rows. With pageItems 10 and page 2, 20 rows keep "more" and 17 rows remove
		// it. Removing before adding stops a second copy of the footer.
		if((this.promotionList.size() >= (page * pageItems)) && (promotionList.size() != 0)) 
		{
			listView.removeFooterView(footer);
			listView.addFooterView(footer);
		} 
		else
		{
			listView.removeFooterView(footer);
		}
		if(details != null)
		{
			noResult.setText(details);
		}
		noResult.setVisibility((this.promotionList.size() > 0) ? View.GONE : View.VISIBLE);
		adapter.setPromotionList(this.promotionList);
		adapter.notifyDataSetChanged();
		// The adapter is attached only once; later calls just notify it.
		if (listView.getAdapter() == null)
		{
			listView.setAdapter(adapter);
		} 
		// restore previous position
		listView.setSelectionFromTop(index, top);
		// Ends every loading state, whether the load was a refresh, a "more" page or the first
		// load.
		progressBar.setVisibility(View.INVISIBLE);
		pulltorefresh.onRefreshComplete();
		pulltorefresh.setEnabled(true);
		addMoreBtn.setText(R.string.promo_more_results);
		addMoreBtn.setClickable(true);
		addMoreBtn.setVisibility(View.VISIBLE);
		footer.findViewById(R.id.progressBarLyt).setVisibility(View.GONE);
	}

	// Starts one asynchronous load of pageItems rows from the given page onward. The result goes
	// to setPromotionList or is reported through onActivityResult.
	private void fetchTPromotion(int page, int pageItems)
	{
		// Pull to refresh stays disabled until setPromotionList or result code ERROR_SERVER_CONNECTION enables it
		// again. Meanwhile onRefresh only completes the gesture, so a second fetch cannot start.
		pulltorefresh.setEnabled(false); // Disable pull to refresh listener
		// Get position
		LatLng point = ((GenericActivity) getActivity()).getPosition(); 

		// No request is made when the host has no position.
		if(point != null)
		{
			Double lat = point.latitude;
			Double lng = point.longitude;

			String keyword, searchCategoryIdList;
			try
			{
				// Get userRange, userSearchCategory, userKeyword and userMaxDeadline here!
				keyword = userDetails.getString(".keyword", "").replace(" ", ",").trim();

				// Set Category preferred structure
				searchCategoryIdList = null;
				// A single stored category wins. Only when it is empty are the preferred ids taken
				// from the JSON list in complexPreferences.
				String categoryId = userDetails.getString(".searchCategory", "");
				if(categoryId.isEmpty())
				{
					// Load search Category list
					String userSearchCategoryJSONArray = complexPreferences.get(".searchAccountCategory");
					if(userSearchCategoryJSONArray != null)
					{
						// Get userCategoryPrefList
						JSONArray searchCategoryJSONArray = new JSONArray(userSearchCategoryJSONArray);
						if(searchCategoryJSONArray.length() > 0)
						{
							CategoryPrefList searchCategoryPrefList = new CategoryPrefList();
							searchCategoryPrefList.fromJSONArray(searchCategoryJSONArray);

							StringBuilder searchCategoryIdListSB = new StringBuilder();
							for(Map.Entry<Long, CategoryPref> entry : searchCategoryPrefList.entrySet())
							{
								// Take only Category with preferred true
								CategoryPref catPref = entry.getValue();
								if(catPref.isPreferred())
									searchCategoryIdListSB.append(catPref.getId().toString()).append(",");
							}
							// This drops the trailing comma, so preferred ids 3 and 7 become
							// "3,7". With none preferred no category filter is sent.
							if(searchCategoryIdListSB.length() > 0)
								searchCategoryIdList = searchCategoryIdListSB.substring(0, searchCategoryIdListSB.length() - 1).trim();
						}
					}
				}
				else
				{
					searchCategoryIdList = categoryId;
				}

				// A deadline of 0 or less means no expiry limit is sent.
				int deadline = userDetails.getInt(".deadline", 0);
				// Encode params
				String searchRangeParam = "", deadlineParam = "";
				// "range" is always sent, as an empty string when searchRange is 0 or negative.
				// "maxExpTimestamp" is added only for a positive deadline.
				if(searchRange > 0)
					searchRangeParam = URLEncoder.encode(String.valueOf(searchRange).replace(" ", "").trim(), "UTF-8");
				if(deadline > 0)
					deadlineParam = URLEncoder.encode(String.valueOf(deadline).replace(" ", "").trim(), "UTF-8");

				// Read again here, shadowing the field.
				long userId = userDetails.getLong(".tUserId", -1);
				
				HttpParams params = new HttpParams();
				params.put("range", searchRangeParam);
				params.put("pLat", lat);
				params.put("pLong", lng);
				// Sent as "first page,items", for example "1,10" for the first load.
				params.put("page", page + "," + pageItems);
				params.put("userId", userId);
				params.put("fromFilter", fromFilter);
				if(searchCategoryIdList != null)
					params.put("categoryIdList", searchCategoryIdList);
				if(!deadlineParam.isEmpty())
					params.put("maxExpTimestamp", deadlineParam);
				if(!keyword.isEmpty())
					params.put("keywordList", keyword);

				// Call mobile service getPromotions
				if(((GenericActivity) getActivity()).isLogged())
				{
					new AsyncFetchPromotionList(this, params).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
							PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/promotions/getPromotionsUserLockOn");
				}
				else
				{
					new AsyncFetchPromotionList(this, params).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
							PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/promotions/getPromotions");
				}
			}
			catch (JSONException e) 
			{
				// A bad stored category list is only logged, and no request is sent.
				Log.e(TAG, e.getMessage(), e);
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}
}
