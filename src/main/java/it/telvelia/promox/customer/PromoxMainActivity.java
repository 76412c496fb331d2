package it.telvelia.promox.customer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.telvelia.promox.customer.asynctask.AsyncFetchPendingFeedback;
import it.telvelia.promox.customer.asynctask.AsyncFetchPromotion;
import it.telvelia.promox.customer.asynctask.AsyncSetLock;
import it.telvelia.promox.customer.custom.ComplexPreferences;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.custom.slidingmenu.SlidingMenu;
import it.telvelia.promox.customer.custom.slidingmenu.SlidingMenuItemAdapter;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.dialog.GenericLockConfirmDialog;
import it.telvelia.promox.customer.dialog.LoginRequiredDialog;
import it.telvelia.promox.customer.dialog.SearchCategoryListDialog;
import it.telvelia.promox.customer.dialog.SearchDialogFragment;
import it.telvelia.promox.customer.entity.Category;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class PromoxMainActivity extends GenericActivity {
	
	/**
	 * Length in milliseconds of the double-back-to-exit window.
	 */
	public static final int DOUBLE_BACK_EXIT_WINDOW = 2000;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private RelativeLayout leftDrawer;
	
	private GoogleCloudMessaging gcm;
	private Context context;
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private SearchDialogFragment searchDialog;
	private GenericLockConfirmDialog lockConfirmDialog;
	/**
	 * This array is shared with the drawer adapter, which reads it to highlight the pressed row.
	 * It has 8 slots for 7 drawer rows, so any position from 0 to 7 can be marked.
	 */
	private boolean[] pressedArray = {true, false, false, false, false, false, false, false};// 8 values, first item pressed
	/**
	 * Drawer position opened on a fresh start. It stays 0 unless a lock notification changes it.
	 */
	private int startFragment = 0;
	private Long userId = null;
	private SharedPreferences userDetails = null;
	
	private Menu menu;
	private boolean doubleBackToExitPressedOnce = false;

	private boolean[] selection;
	private boolean allChecked = true;


	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promox_main);
        this.context = getApplicationContext();
        this.searchDialog = SearchDialogFragment.newInstance();
        
        userDetails = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // -1 means no stored user id.
        userId = userDetails.getLong(".tUserId", -1);
        
        Intent intent = getIntent();
        /**
         * Check if it is a promo link redirect
         */
        if(intent.hasExtra(".linkPromoId")){
        	Bundle extras = intent.getExtras();
        	Long promoId = extras.getLong(".linkPromoId");
        	
            HttpParams parameters = new HttpParams();
            parameters.put("id", promoId);
            parameters.put("accountId", userId);
            // load the promo
            new AsyncFetchPromotion(this, parameters).
				execute(PromoxUtils.getManifestMetadata(this, "PROMOX_SERVER_ADDRESS") +
							PromoxUtils.getManifestMetadata(this, "PROMOX_API_VERSION") +
							"/promotions/getDetails");
        }
        /* Check the push actions:
         * 		If the push come with a promo id, then load it
         * 		If the push notify an arrange request then load a congratulation dialog
         * 		If the push notify a renew request then open a notify dialog that allows lock renewal,
         * 			its childs notify negative responses or error cases.
         */
        else if (getIntent().hasExtra(".notificationType") && isLogged()){
        	// Checks the type of action
            String notificationType = getIntent().getExtras().getString(".notificationType");
        	if (notificationType != null){
        	// Required for the three lock notification types, since it is upper-cased into the
        	// dialog text.
        	String promoTitle = getIntent().getExtras().getString(".tPromoTitle");
	            // case received a new promo
        		if (notificationType.equalsIgnoreCase(JSONResponse.PROMO_START.toString())){
	        		HttpParams parameters = new HttpParams();
	        		parameters.put("id", getIntent().getExtras().getLong(".promoId"));
	        		// load the promo
	        		new AsyncFetchPromotion(this, parameters).
	            		execute(PromoxUtils.getManifestMetadata(this, "PROMOX_SERVER_ADDRESS") +
				        			PromoxUtils.getManifestMetadata(this, "PROMOX_API_VERSION") +
				        			"/promotions/getById");		
	        	}
	        	else if (notificationType.equalsIgnoreCase(JSONResponse.LOCK_EXPIRING.toString())){
	        		// Bundle.getLong and getInt return 0 when the extra is absent, so a
	        		// notification without these extras renews lock 0.
	        		final Long lockId = getIntent().getExtras().getLong(".lockId");
	        		final String couponCode = getIntent().getExtras().getString(".lockCouponCode");
	        		final int lockedQty = getIntent().getExtras().getInt(".lockQty");
	        		
	        		String dialogTitle = getString(R.string.promo_lock_renew_title);		
					String dialogMsg = getString((R.string.promo_lock_renew_disclaimer), 
												 promoTitle.toUpperCase(Locale.getDefault()),
												 lockedQty,
												 couponCode);
	        		
		        	// Renew button default behavior
				    View.OnClickListener renewLockListener = new View.OnClickListener() {
		        		@Override
						public void onClick(View v) {
		        			// Call the renew lock and then close dialog
			        		HttpParams parameters = new HttpParams();
			        		parameters.put("id", lockId);
			        		// Renew the lock
			        		new AsyncSetLock(PromoxMainActivity.this, parameters).
			        			execute(PromoxUtils.getManifestMetadata(PromoxMainActivity.this, "PROMOX_SERVER_ADDRESS") +
						        			PromoxUtils.getManifestMetadata(PromoxMainActivity.this, "PROMOX_API_VERSION") +
						        			"/locks/renewLock");
			        		// Close dialog
			        		lockConfirmDialog.dismiss();
		        		}
		        	};
		        	
		        	lockConfirmDialog = GenericLockConfirmDialog.newInstance();
		        	
		        	lockConfirmDialog.setArguments(dialogTitle,
		        			                       dialogMsg,
		        			                       renewLockListener,
		        			                       getString(R.string.common_confirm_btn),
		        			                       getString(R.string.common_cancel_btn));
		        	
		        	 // Show dialog
		        	lockConfirmDialog.show(PromoxMainActivity.this.getFragmentManager(), "renew_lock_dialog");
		        	
	        		// A lock notification sets position 3. The initial displayView then opens the
	        		// locks list and skips the default-search reset and the pending-feedback
	        		// fetch.
	        		startFragment = 3; // Calls the locked fragment
	        	}
	        	else if (notificationType.equalsIgnoreCase(JSONResponse.LOCK_EXPIRED.toString())){
	        		
	        		String dialogTitle = getString(R.string.promo_lock_expired_title);		
					String dialogMsg = getString((R.string.promo_lock_expired_notification_dialog_message),
												 promoTitle.toUpperCase(Locale.getDefault()));
	        		
		        	// Ok button default behavior
				    View.OnClickListener openPromoListener = new View.OnClickListener() {
		        		@Override
						public void onClick(View v) {
		        			// Load the promo and then close dialog
		        			HttpParams parameters = new HttpParams();
		        			parameters.put("id", getIntent().getExtras().getLong(".promoId"));
		        			// load the promo
		        			new AsyncFetchPromotion(PromoxMainActivity.this, parameters).
		        				execute(PromoxUtils.getManifestMetadata(PromoxMainActivity.this, "PROMOX_SERVER_ADDRESS") +
		        						PromoxUtils.getManifestMetadata(PromoxMainActivity.this, "PROMOX_API_VERSION") +
		        						"/promotions/getById");
		        			// Close dialog
		        			lockConfirmDialog.dismiss();
		        		}
		        	};
		        	
		        	lockConfirmDialog = GenericLockConfirmDialog.newInstance();
		        	
		        	lockConfirmDialog.setArguments(dialogTitle,
		        			               		   dialogMsg,
		        			                       openPromoListener,
		        			                       getString(R.string.common_ok_btn),
		        			                       getString(R.string.common_cancel_btn));
		        	
		        	 // Show dialog
		        	lockConfirmDialog.show(PromoxMainActivity.this.getFragmentManager(), "info_dialog_lock_expired");
		        	
		        	startFragment = 3; // Calls the locked fragment
	        	}
	        	else if (notificationType.equalsIgnoreCase(JSONResponse.LOCK_ARRANGED.toString())){
	        		  // Information dialog
	        		  String dialogTitle = getString(R.string.promo_lock_arranged_title);		
					  String dialogMsg = getString((R.string.promo_lock_arranged_disclaimer),
												 	promoTitle.toUpperCase(Locale.getDefault()));
	        		
					 GenericInfoDialog infoDialog = GenericInfoDialog.newInstance();
					 infoDialog.setArguments(dialogTitle, dialogMsg, R.drawable.dialog_title_bg_layout_locks, R.drawable.btn_lock_solid);
                    
					 // Show dialog
					 infoDialog.show(PromoxMainActivity.this.getFragmentManager(), "info_dialog_lock_arranged");
					
					startFragment = 3; // Calls the locked fragment
	        	}
        	}
        }
		 

        /**
         * Register the device for GCM service
         */
        // avoid the registration for casual users
        if (isLogged()){
	        // Check google play services
	        if (checkPlayServices()) {
	            gcm = GoogleCloudMessaging.getInstance(this);
	            registerInBackground();
	        } else {
	            Log.i(TAG, "No valid Google Play Services APK found.");
	        }
	    }
        /**
         * Set up custom action bar and ActionBarDrawerToggle (callbacks)
         */
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
			LayoutInflater li = getLayoutInflater();
			// A throwaway parent lets the layout params of the custom bar resolve without
			// attaching it.
			View customActionBar = li.inflate(R.layout.custom_action_bar, new LinearLayout(this), false);
			actionBar.setCustomView(customActionBar);
			actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setDisplayShowCustomEnabled(true); 
	        actionBar.setDisplayShowTitleEnabled(false);
	        // setHomeButtonEnabled needs API 14, which is why onCreate carries the TargetApi
	        // annotation.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setHomeButtonEnabled(true);
			}
	    }
        
        /**
         * Set up Sliding Menu list view
         */
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        leftDrawer = (RelativeLayout) findViewById(R.id.left_drawer);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        appVersion.setText(getAppVersion());
 
        ArrayList<SlidingMenu> navDrawerItems = new ArrayList<SlidingMenu>();
        /*
         * Prepare the sliding menu stuff
         * pos 0: Promo fragment
         * pos 1: Shop Premium fragment
         * pos 2: Shop Preferred fragment
         * pos 3: Locks fragment
         * pos 4: Promo preferred fragment
         * pos 5: History fragment
         * pos 6: Account fragment
         */
        navDrawerItems.add(new SlidingMenu(getString(R.string.menu_promo_title).toUpperCase(),
    									   R.drawable.incorso_icon, R.drawable.incorso_icon, 
    									   R.drawable.slide_menu_promo_solid));
        navDrawerItems.add(new SlidingMenu(getString(R.string.menu_sale_point_premium_title).toUpperCase(),
				   						   R.drawable.ic_stat_gcm, R.drawable.ic_stat_gcm,
				   						   R.drawable.slide_menu_sale_point_premium_solid));
        navDrawerItems.add(new SlidingMenu(getString(R.string.menu_sale_point_preferred_title).toUpperCase(),
				   						   R.drawable.ic_preferred, R.drawable.ic_preferred, 
				   						   R.drawable.slide_menu_sale_point_preferred_solid));
        navDrawerItems.add(new SlidingMenu(getString(R.string.menu_locks_title).toUpperCase(),
				   						   R.drawable.bloccate_icon, R.drawable.bloccate_icon,
				   						   R.drawable.slide_menu_lock_solid));
        navDrawerItems.add(new SlidingMenu(getString(R.string.menu_promo_preferred_title).toUpperCase(),
				   						   R.drawable.ic_like, R.drawable.ic_like, 
				   						   R.drawable.slide_menu_promo_preferred_solid));
        navDrawerItems.add(new SlidingMenu(getString(R.string.menu_history_title).toUpperCase(),
				   						   R.drawable.shop_history, R.drawable.shop_history, 
				   						   R.drawable.slide_menu_history_solid));
        navDrawerItems.add(new SlidingMenu(getString(R.string.menu_account_title).toUpperCase(),
				   						   R.drawable.account_icon, R.drawable.account_icon, 
				   						   R.drawable.slide_menu_account_solid));
        
        // setting the nav drawer list item click listener
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        // The adapter keeps a reference to pressedArray, so later calls to
        // setCheckedSlidingMenuItem change what it draws.
        SlidingMenuItemAdapter adapter = new SlidingMenuItemAdapter(getApplicationContext(), pressedArray, navDrawerItems);

        mDrawerList.setAdapter(adapter);
        // enabling action bar app icon and behaving it as toggle button
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_drawer, //nav menu toggle icon
                R.string.app_name, // nav drawer open - description for accessibility
                R.string.app_name // nav drawer close - description for accessibility
        ) {
            // Re-running onPrepareOptionsMenu hides or shows the search item as the drawer moves.
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
 
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
         
        // Only on a fresh create. After recreation the FragmentManager restores the shown fragment
        // itself.
        if (savedInstanceState == null) {
            // on first time display view for first nav item
        	// ONLY if it is a fragment start; if start fragment is changed then load another fragment
        	if (startFragment == 0){
        		// initialize search params keys
        		restoreDefaultSearchParams();
        		// check whether user needs to give an opinion
        		if(isLogged()){
        			HttpParams parameters = new HttpParams();
                    parameters.put("userId", userId);
                    parameters.put("page", "1,1");
        			new AsyncFetchPendingFeedback(this, parameters)
        								.execute(PromoxUtils.getManifestMetadata(this, "PROMOX_SERVER_ADDRESS") +
                    							 PromoxUtils.getManifestMetadata(this, "PROMOX_API_VERSION") +
                    							 "/feedbacks/pendingFeedbackAsCustomer");
        		}
        	}
            displayView(startFragment);
        }
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.promotion_list_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
        	return true;
        }

        // Handle action buttons
        switch(item.getItemId()) {
	        case R.id.action_search:
	        	// On the premium sale point list the search icon opens the category filter instead
	        	// of the keyword search dialog.
	        	Fragment myFragment = getFragmentManager().findFragmentByTag(SalePointPremiumListFragment.FRAGMENT_TAG);
	        	if (myFragment != null && myFragment.isVisible()) {
	        		salePointByCategory();
	        		 return super.onOptionsItemSelected(item);
				}
	        	
	        	// Opens the search dialog
	        	searchDialog = SearchDialogFragment.newInstance();
	        	searchDialog.show(getFragmentManager(), "search_dialog");
	            return super.onOptionsItemSelected(item);
	        default:
	            return super.onOptionsItemSelected(item);
        }
    }
    
    private void salePointByCategory() {
		ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(this, "userdetails", MODE_PRIVATE);
		List<Category> categoryList = new ArrayList<Category>();
		
    	// load the categories from the cache
    	try {
			// Categories come from the cached JSON under ".categoryList". A malformed entry raises
			// JSONException, which is caught below, so no dialog is shown.
			JSONArray jsonArray = new JSONArray(complexPreferences.get(".categoryList"));
			Log.i(getClass().getName(), "Number of entries " + jsonArray.length());
			
			String[] strings = new String[jsonArray.length()];
			// The selection array is replaced on every open, and every category starts selected.
			// The listeners below read this field, not a copy.
			this.selection = new boolean[jsonArray.length()];
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Category category = new Category();
				category.fromJSON(jsonObject);
				
				categoryList.add(category);
				selection[i] = true;
				strings[i] = category.getCategory();
			}
			
			OnItemClickListener itemListener = new OnItemClickListener() {
	            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
	            	// A position past the end of the current selection array throws instead of
	            	// silently growing it.
	            	if (selection != null && position >= selection.length) {
	        			throw new IllegalArgumentException("Argument 'which' is out of bounds.");
	        		}
	            	
	        		selection[position] = !selection[position];
	            }
	        };
	        
	    	OnClickListener chkAllClickListener = new OnClickListener() {
	        	public void onClick(View v) {
	        		// Check-all does not toggle entries one by one. It sets every entry to the
	        		// same new value of allChecked.
	        		allChecked = !allChecked;
	        		
	        		for (int i = 0; i < selection.length; i++) {
	        			selection[i] = allChecked;
	        		}
	        	}
	        };
        	
		final SearchCategoryListDialog categoryListDialog = SearchCategoryListDialog.newInstance();
		categoryListDialog.setArguments(strings, selection, true, itemListener, chkAllClickListener, new OnClickListener(){
        	public void onClick(View v) {
        		boolean allSelected = true;
        		// Rebuilds the static filter as a comma-separated list of the selected category
        		// ids. For example, selected ids 3 and 7 give "3,7," before the trailing comma is
        		// stripped, leaving "3,7". No selection gives "".
        		SalePointPremiumListFragment.queryCategory = "";
				for (int i = 0; i < selection.length; i++) {
					allSelected &= selection[i];// logic product ensure that all element are true if needed
					SalePointPremiumListFragment.queryCategory += selection[i] ? categoryList.get(i).getId() + "," : "";
				}
				SalePointPremiumListFragment.queryCategory = SalePointPremiumListFragment.queryCategory.replaceAll(",$", "");
				
				// reload everything when all categories are selected, otherwise filter by the selected ones
				if (!reloadAll(!allSelected, categoryListDialog)) {
					// if not empty/null restore the category query string for the current request
					SalePointPremiumListFragment.queryCategory = TextUtils.isEmpty(SalePointPremiumListFragment.queryCategory) ? "" : SalePointPremiumListFragment.queryCategory;
					categoryListDialog.dismiss();
					
					// replace the fragment
		    		FragmentManager fragmentManager = getFragmentManager();
		            Fragment fragment = new SalePointPremiumListFragment();
			 
		            // update the fragment
		            fragmentManager.beginTransaction()
		            		.replace(R.id.frame_container, fragment, SalePointPremiumListFragment.FRAGMENT_TAG)
		            		.commit();
				}
        	}
		});
        // Reset before showing so the first tap on check-all flips every entry to false, matching
        // the all-true initial selection.
        allChecked = true;// the check-all toggle starts from all selected
	    categoryListDialog.show(getFragmentManager(), "search_dialog");
    	} catch (JSONException je) {
        	Log.e(TAG, je.getMessage(), je);
        }
	}

	/**
	 * Does nothing and returns false when passed true. When passed false it dismisses the dialog,
	 * clears queryCategory, replaces frame_container with a fresh premium list and returns true.
	 */
	private boolean reloadAll(boolean notAllSelected, SearchCategoryListDialog categoryListDialog) {
		boolean retValue = false;// true only when the whole list has been reloaded
		
    	if (notAllSelected) {
    		retValue = false;
    	} else {
    		categoryListDialog.dismiss();
    		// reset the passed values
    		SalePointPremiumListFragment.queryCategory = "";
    		
    		// replace the fragment
    		FragmentManager fragmentManager = getFragmentManager();
            Fragment fragment = new SalePointPremiumListFragment();
	 
            // update the fragment
            fragmentManager.beginTransaction()
            		.replace(R.id.frame_container, fragment, SalePointPremiumListFragment.FRAGMENT_TAG)
            		.commit();
            retValue = true;
    	}
    	
		return retValue;
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	this.menu = menu;
    	boolean drawerOpen = mDrawerLayout.isDrawerOpen(leftDrawer);
    	
    	// hide search menu unless a promo, lock or premium sale point list is shown
    	boolean noSearchableList = !((getFragmentManager().findFragmentByTag(PromoListFragment.FRAGMENT_TAG) instanceof PromoListFragment) ||
    								(getFragmentManager().findFragmentByTag(LockListFragment.FRAGMENT_TAG) instanceof LockListFragment) ||
    								(getFragmentManager().findFragmentByTag(SalePointPremiumListFragment.FRAGMENT_TAG) instanceof SalePointPremiumListFragment));

        // The search item is hidden whenever the drawer is open.
        menu.findItem(R.id.action_search).setVisible(!drawerOpen && !noSearchableList);
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The menu is null until onPrepareOptionsMenu has run once, so early calls are ignored.
     */
    private void showMenu(boolean show){
    	if (menu != null){
    		menu.findItem(R.id.action_search).setVisible(show);
    	}
    } 
    
    /**
    * Slide menu item click listener
    * */
   private class SlideMenuClickListener implements ListView.OnItemClickListener {
       @Override
       public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       		// display view for selected nav drawer item
       		if (position == 0){
       			restoreDefaultSearchParams();
       		}
       		displayView(position);
       }
   }

    
/**
 * Drawer positions: 0 promos, 1 premium sale points, 2 preferred sale points, 3 locks, 4 preferred
 * promos, 5 history, 6 account. Positions 2 to 5 need a logged-in user. Anything else creates no
 * fragment and only logs an error.
 */
public void displayView(int position) {
        // update the main content by replacing fragments
        Fragment fragment = null;
        switch (position) {
        case 0:
            fragment = new PromoListFragment();
            getFragmentManager().beginTransaction()
            				.replace(R.id.frame_container, fragment, PromoListFragment.FRAGMENT_TAG)
            				.commit();
            showMenu(true);
            break;
        case 1:
        	// reset the passed values
    		SalePointPremiumListFragment.queryCategory = "";
        	fragment = new SalePointPremiumListFragment();
            getFragmentManager().beginTransaction()
            				.replace(R.id.frame_container, fragment, SalePointPremiumListFragment.FRAGMENT_TAG)
            				.commit();
            showMenu(true);
            break;
        case 2:
        	if (isLogged()) {
	        	fragment = new SalePointPreferredListFragment();
	            getFragmentManager().beginTransaction()
	            	.replace(R.id.frame_container, fragment, SalePointPreferredListFragment.FRAGMENT_TAG)
	            	.commit();
	            this.restoreDefaultSearchParams();
        	} else {
        		LoginRequiredDialog loginRequiredDialog = LoginRequiredDialog.newInstance();
            	loginRequiredDialog.setArguments(getString(R.string.sale_point_preferred_list_login_required_msg));
            	// show dialog
            	loginRequiredDialog.show(getFragmentManager(), "login_required_dialog");
            	
            	// The drawer is closed here because fragment stays null, and the shared close
            	// below is skipped.
            	mDrawerLayout.closeDrawer(leftDrawer);
        	}
            break;
        case 3:
        	if (isLogged()){
	            fragment = new LockListFragment();
	            getFragmentManager().beginTransaction()
	            .replace(R.id.frame_container, fragment, LockListFragment.FRAGMENT_TAG).commit();
            }
        	else {
            	// Forward the action to a dialog to inform user to login
            	requiredLogin();
            	mDrawerLayout.closeDrawer(leftDrawer);
            }
            break;
        case 4:
        	if (isLogged()){
	            fragment = new PreferredPromoListFragment();
	            getFragmentManager().beginTransaction()
	            			.replace(R.id.frame_container, fragment, PreferredPromoListFragment.FRAGMENT_TAG)
	            			.commit();
	            
	            // Ensure that this extra value doesn't stop the flow of the app
	            // It allows to navigate other fragments
	            getIntent().removeExtra(".newAccess");
        	} else {
            	// Forward the action to a dialog to inform user to login
            	requiredLogin();
            	mDrawerLayout.closeDrawer(leftDrawer);
            }
            break;
        case 5:
        	if (isLogged()){
	            fragment = new HistoryLockListFragment();
	            getFragmentManager().beginTransaction()
	            			.replace(R.id.frame_container, fragment, HistoryLockListFragment.FRAGMENT_TAG)
	            			.commit();
	            
            }
        	else {
            	// Forward the action to a dialog to inform user to login
            	requiredLogin();
            	mDrawerLayout.closeDrawer(leftDrawer);
            }
            break;
        case 6:
            fragment = new AccountFragment();
            getFragmentManager().beginTransaction()
            			.replace(R.id.frame_container, fragment, AccountFragment.FRAGMENT_TAG)
            			.commit();
            break; 
        }
 
        if (fragment != null) {
        	// Ensure that this extra value doesn't stop the flow of the app
        	// It allows to navigate other fragments
        	if (position != 6){
        		getIntent().removeExtra(".newAccess");
        	}
        	
            // Runs only when a fragment was created, so a login prompt leaves the previous row
            // highlighted.
            mDrawerList.setItemChecked(position, true);
            mDrawerList.setSelection(position);
            mDrawerLayout.closeDrawer(leftDrawer);
            
            // select item
            setCheckedSlidingMenuItem(position);
        } else {
            // error in creating fragment
            Log.e(TAG, "Error in creating fragment");
        }
    }
    
	/**
	 * Marks exactly one row as pressed in the array the adapter holds. Position must be below 8 or
	 * this throws.
	 */
	private void setCheckedSlidingMenuItem(int position) {
		for (int i = 0; i < pressedArray.length; i++) {
    		pressedArray[i] = false;
    	}
    	
    	pressedArray[position] = true;
	}

private void requiredLogin(){
	    	LoginRequiredDialog loginRequiredDialog = new LoginRequiredDialog();
	    	loginRequiredDialog.show(getFragmentManager(), "login_required_dialog");
	    }

 
    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// ACCESS_NEW and ACCESS_OK both open the account screen. Only ACCESS_NEW marks it as a new access.
    	if (resultCode == Constants.ACCESS_NEW){
    		// display view for account fragment
    		displayView(6);
    		// Forward this value to the intent
        	getIntent().putExtra(".newAccess", true);
    	} else if (resultCode == Constants.ACCESS_OK){
    		// display view for account fragment
    		displayView(6);
    	} else if (resultCode == Constants.SEARCH_RESULT || requestCode == Constants.ACCESS_FB){
    		displayView(0);
    	} else {
	    	// Any other result is forwarded to the first fragment found, in this tag order. If
	    	// none is found the result is dropped.
	    	Fragment fragment = null;
	    	
	    	// search the current fragment and then carry the result 
	    	if (getFragmentManager().findFragmentByTag(PromoListFragment.FRAGMENT_TAG) instanceof PromoListFragment){
	    		fragment = getFragmentManager().findFragmentByTag(PromoListFragment.FRAGMENT_TAG);
	    	} else if (getFragmentManager().findFragmentByTag(LockListFragment.FRAGMENT_TAG) instanceof LockListFragment){
	    		fragment = getFragmentManager().findFragmentByTag(LockListFragment.FRAGMENT_TAG);
	    	} else if (getFragmentManager().findFragmentByTag(HistoryLockListFragment.FRAGMENT_TAG) instanceof HistoryLockListFragment){
	    		fragment = getFragmentManager().findFragmentByTag(HistoryLockListFragment.FRAGMENT_TAG);
	    	} else if (getFragmentManager().findFragmentByTag(PreferredPromoListFragment.FRAGMENT_TAG) instanceof PreferredPromoListFragment){
	    		fragment = getFragmentManager().findFragmentByTag(PreferredPromoListFragment.FRAGMENT_TAG);
	    	} else if (getFragmentManager().findFragmentByTag(SalePointPreferredListFragment.FRAGMENT_TAG) instanceof SalePointPreferredListFragment){
	    		fragment = getFragmentManager().findFragmentByTag(SalePointPreferredListFragment.FRAGMENT_TAG);
	    	} else if (getFragmentManager().findFragmentByTag(SalePointPremiumListFragment.FRAGMENT_TAG) instanceof SalePointPremiumListFragment){
	    		fragment = getFragmentManager().findFragmentByTag(SalePointPremiumListFragment.FRAGMENT_TAG);
	    	} else if (getFragmentManager().findFragmentByTag(AccountFragment.FRAGMENT_TAG) instanceof AccountFragment){
	    		fragment = getFragmentManager().findFragmentByTag(AccountFragment.FRAGMENT_TAG);
	    	}
	    	
	    	if (fragment != null){
	    		fragment.onActivityResult(requestCode, resultCode, data);
	    	}
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer and is consumed here.
        if (KeyEvent.KEYCODE_MENU == keyCode) {
            if (mDrawerLayout.isDrawerOpen(leftDrawer)) {
                mDrawerLayout.closeDrawer(leftDrawer);
            } else {
                mDrawerLayout.openDrawer(leftDrawer);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The back button has a custom behavior here
     *  BTN_BACK:
     *  if callee fragment is the Promo list then perform double press to escape sequence
     *  otherwise it goes back to the premium sale point list or to the promo list
     */
    @Override
    public void onBackPressed() {
    	// current fragment, if it is the promo list
    	Fragment callee = (getFragmentManager().findFragmentByTag(PromoListFragment.FRAGMENT_TAG) instanceof PromoListFragment) ? getFragmentManager().findFragmentByTag(PromoListFragment.FRAGMENT_TAG) : null;
    	
    	if (callee instanceof PromoListFragment){
	    	
	        // A second back press within DOUBLE_BACK_EXIT_WINDOW milliseconds of the first closes the activity. It
	        // also closes when the fragment back stack is not empty.
	        if (doubleBackToExitPressedOnce || getFragmentManager().getBackStackEntryCount() != 0) {
	            finish();
	        }
	
	        // Arms the double-tap window. The handler below disarms it after DOUBLE_BACK_EXIT_WINDOW ms.
	        this.doubleBackToExitPressedOnce = true;
	        Toast.makeText(this, getString(R.string.common_double_tap_to_exit), Toast.LENGTH_SHORT).show();
	
	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                doubleBackToExitPressedOnce = false;
	            }
	        }, DOUBLE_BACK_EXIT_WINDOW);
	    // Check whether the callee is a SalePointPromoListFragment
	    } else if (getFragmentManager().findFragmentByTag(SalePointPromoListFragment.FRAGMENT_TAG) instanceof SalePointPromoListFragment) {
	    	// Back from a sale point's promo list returns to the premium sale point list, drawer
	    	// position 1.
	    	displayView(1);
	    // Unless the Account Fragment was opened as newAccess, go back to the promo list
	    } else if (!getIntent().hasExtra(".newAccess") || !getIntent().getExtras().getBoolean(".newAccess", false)) {
	    	displayView(0);
	    	this.restoreDefaultSearchParams();
	    }
    }
    
    private void restoreDefaultSearchParams(){
		// All puts here go through one editor, and apply() commits everything pending on it. So
		// ".searchCategory", which has no apply() of its own, is still written by the ".deadline"
		// apply that follows.
		SharedPreferences.Editor editor = userDetails.edit();
		editor.putBoolean(".isSearchResult", false).apply();
		editor.putString(".keyword", "").apply();
		editor.putString(".searchCategory", "");
		editor.putInt(".deadline", 0).apply();
    	// The notify range is stored as a long but the search range as an int, hence the cast. A
    	// user who never set it gets 50000.
    	int range = (int)userDetails.getLong(".notifyRange", Constants.DEFAULT_RANGE_VALUE);
    	editor.putInt(".searchRange", range).apply();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.checkPlayServices();
        // Returning to the activity always needs two back presses again.
        this.doubleBackToExitPressedOnce = false;
        // reset the value containing category
        SalePointPremiumListFragment.queryCategory = "";
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
 
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Runs on every resume as well as at start.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The error dialog uses request code PLAY_SERVICES_RESOLUTION_REQUEST. Its result reaches onActivityResult and
                // is forwarded to the current fragment.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                // On a device that cannot be fixed by the user, the activity closes.
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // Registration and the backend post block on the network, so they run off the main thread.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String msg;
                try {
                    if (gcm == null) {
                        // Falls back to the application context if no instance was set before the
                        // task ran.
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    
                    getRegistrationId(context);
                    String regid = gcm.register(SENDER_ID);
                    Log.i(TAG, "GCM RegID: " + regid);
                    msg = "Device registered, registration ID=" + regid;
                    // Send the registration ID to the server
                    sendRegistrationIdToBackend(regid);
                } catch (Exception ex) {
                	// Any failure is only logged. Nothing is retried and nothing is stored.
                	Log.e(TAG,"Database registration device failed",ex);
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                if (msg != null) {
                    Log.i(TAG, msg);
                } else {
                	Log.e(TAG, "UNCAUGHT EXCEPTION!!!");
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the registration ID to the server over HTTP and, on success,
     * stores it locally.
     */
	private void sendRegistrationIdToBackend(String regId) throws IOException, JSONException {
		// The device is identified by its ANDROID_ID. userId is sent as a decimal string, -1 when
		// none is stored.
		String deviceId = Settings.Secure.getString(getContentResolver(), 
				Settings.Secure.ANDROID_ID);
		HttpParams postParameters = new HttpParams();
		postParameters.put("deviceId", deviceId);
		postParameters.put("regId", regId);
		postParameters.put("pushService", "GCM");
		postParameters.put("userId", String.valueOf(userId));
		
		URL url = new URL(PromoxUtils.getManifestMetadata(this, "PROMOX_SERVER_ADDRESS") +
									PromoxUtils.getManifestMetadata(this, "PROMOX_API_VERSION") +
									"/push/registration");
		// var for downloading data
		String jsonResponse = null;
		JSONObject jsonObject = null;
		
		try {
			jsonResponse = HttpUtils.doPost(url.toString(), postParameters, null);
			jsonObject = new JSONObject(jsonResponse);
			String status = jsonObject.getString("status");
			
			// The registration id is persisted only when the server answers OK. Any other status,
			// or an exception, leaves preferences unchanged.
			if (status.equalsIgnoreCase(JSONResponse.OK.toString())){
				Log.i(TAG, "Database GCM registration complete succesfully for device: " + deviceId);
	            // Persist the regID
	            storeRegistrationId(context, regId);
	        }
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // The app version is saved next to the id so a stored id can be matched to the build that
        // obtained it.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId).apply();
        editor.putInt("appVersion", appVersion).apply();
    }
}
