/*
 * Abstract base for the app's activities that builds one thumbnail ImageFetcher per activity in
 * onCreate and drives it through the lifecycle: work resumes in onResume, is told to exit early
 * and flushed in onPause, and the cache is closed in onDestroy. It also collects the key strings
 * used for preferences and intent extras, plus helpers that read the "userdetails" preference file
 * (login state, token, cloud name, stored position) and a separate file holding the push
 * registration id. getRegistrationId checks the saved version code against getAppVersion(Context),
 * so an id saved by another build reads as absent. getPosition and showGPSAlert share the
 * manual-position and no-position flags kept in "userdetails".
 */
package it.telvelia.promox.customer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.model.LatLng;

import it.telvelia.promox.customer.image.ImageUtils;
import it.telvelia.promox.customer.image.thumbcache.ImageCache;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;
import it.telvelia.promox.customer.service.GPSTracker;

public abstract class GenericActivity extends FragmentActivity {

	/* fields for preference */
	public static final String 		X_USER = ".tUser";
	public static final String 		X_PASSWORD = ".password";
	public static final String 		X_NAME = ".name";
	public static final String 		X_AUTH_JWT = ".jwtAuth";
	public static final String 		X_USER_ID = ".tUserId";
	public static final String 		X_EMAIL = ".email";
	public static final String 		X_FACEBOOK_ID = ".facebookId";
	public static final String 		X_NO_RANGE_LIMIT = ".noRangeLimit";
	public static final String 		X_RANGE = ".range";
	public static final String 		X_SALE_POINT = ".salePoint";
	public static final String 		X_SEARCH_RANGE = ".searchRange";
	public static final String 		X_FROM_FILTER = ".isSearchResult";
	public static final String 		X_SEARCH_KEYWORD = ".keyword";
	public static final String 		X_SEARCH_KEYWORD_HISTORY = ".keywordHistory";
	public static final String 		X_ACCOUNT_SEARCH_CATEGORY = ".searchAccountCategory";
	public static final String 		X_SEARCH_DEADLINE = ".deadline";
	public static final String 		X_NOTIFY_RANGE = ".notifyRange";
	public static final String 		X_NOTIFY_INS = ".notifyIns";	
	public static final String 		X_NOTIFY_EXP = ".notifyExp";
	public static final String 		X_SEARCH_CATEGORY = ".searchCategory";
	public static final String 		X_APP_LINK_PROMO_ID = ".linkPromoId";
	public static final String 		X_LOCK_ID= ".lockId";
	public static final String 		X_LOCK_QTY = ".lockQty";
	public static final String 		X_LOCK_COUPON_CODE = ".lockCouponCode";
	public static final String 		X_USER_LOCATION= ".userLocation";
	public static final String 		X_USER_NO_POSITION= ".userNoPosition";
	public static final String 		X_USER_LAT= ".userLat";
	public static final String 		X_USER_LNG= ".userLng";
	public static final String 		X_INIT_PREFERENCES = ".updatePreferences";
	public static final String 		X_CATEGORY_LIST = ".categoryList";
	public static final String 		X_PROMO_ID = ".promoId";
	public static final String 		X_PROMO = ".tPromo";
	public static final String 		X_PROMO_IMG_PATH = ".tPromoImgUri";
	public static final String 		X_PROMO_TITLE = ".tPromoTitle";
	public static final String 		X_PROMO_LOCKED = ".tPromoLocked";
	public static final String		X_CLOUD_NAME = ".cloudName";
	public static final String		X_NOTIFICATION_TYPE = ".notificationType";
	public static final String		X_NOTIFICATION_BEACON_TYPE = ".notificationBeaconType";
	public static final String		X_PREFERRED_CATEGORY = ".preferredCategory";
	public static final String		X_USER_PREF_CATEGORY = ".userPrefCategory";
	public static final String		X_USER_MANUAL_POSITION= ".userManualPosition";
	/**
	 * Unlike the other keys this one has no leading dot, so any value stored or passed under it is
	 * found only by this exact string.
	 */
	public static final String		X_ADV_APPROVAL= "advApproval";
	public static final String		X_ACCESS_NEW= ".newAccess";
    
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";
	
	private static final String ID = "id";
	private static final String EMAIL = "email";
	private static final String FIRST_NAME = "first_name";
	private static final String LAST_NAME = "last_name";
	public static final String FIELDS = "fields";
	/**
	 * Evaluated once when the class loads, joining the four names with commas into
	 * "id,email,first_name,last_name".
	 */
	public static final String REQUEST_FIELDS = TextUtils.join(",", new String[]{ID, EMAIL, FIRST_NAME, LAST_NAME});
	
	protected ImageFetcher mImageFetcher;
	protected Intent activityIntent;
	/**
	 * Built from the runtime class, so each subclass logs under its own full class name rather
	 * than this base's name.
	 */
	protected String TAG = this.getClass().getName();
	
	protected static final String IMAGE_CACHE_DIR = "thumbs";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Thumbnails are cached under the "thumbs" directory, and a quarter (0.25f) of memory is
		// given to the in-memory cache.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.25f);

        // The fetcher exists once super.onCreate returns, so subclasses can use mImageFetcher
        // anywhere after calling it.
        mImageFetcher = new ImageFetcher(this, ImageUtils.getImageListThumbSize(this));
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setNoImage(R.drawable.noimage);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the exit-early flag set in onPause, so fetches run again once the activity is
		// back in front.
		mImageFetcher.setExitTasksEarly(false);
	}
	
	@Override
	public void onPause() {

		super.onPause();
		
		// Order matters: paused work is released first, so no worker is left waiting when tasks
		// are then told to stop, and the cache is flushed last.
		mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // After this call the cache is closed, so mImageFetcher must not be used again by this
        // activity.
        mImageFetcher.closeCache();
    }
	
	public ImageFetcher getImageFetcher() {
        return mImageFetcher;
    }
	
	public boolean isLogged(){
		SharedPreferences userDetails = getSharedPreferences("userdetails", MODE_PRIVATE);
		// A missing id reads as -1, so only a stored positive id counts as logged in; zero counts
		// as logged out.
		return userDetails.getLong(X_USER_ID, -1)>0;
	}
	
	public String getAuthToken(){
		SharedPreferences userDetails = getSharedPreferences("userdetails", MODE_PRIVATE);
		return userDetails.getString(X_AUTH_JWT, null);
	}

	public String getCloudname() {
		SharedPreferences userDetails = getSharedPreferences("userdetails", MODE_PRIVATE);
		// The key is the bare string "cloudName", not X_CLOUD_NAME, so it matches only values
		// written under that exact string.
		return userDetails.getString("cloudName", null);
	}
	
	/**
	 * Gets the current registration id for application on GCM service, if there is one.
	 * <p>
	 * If result is null, the registration has failed or the app version changed.
	 *
	 * @return registration id, or null if the registration is not
	 *         complete.
	 */
	@SuppressLint("NewApi")
	public String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    // The empty default sends a missing id into the not-found branch; a missing id and a
	    // version mismatch both return null.
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.i(TAG, "Registration not found.");
	        registrationId = null;
	    } else {
	    	// Check if app was updated; if so, it must clear the registration id
		    // since the existing regID is not guaranteed to work with the new
		    // app version.
		    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		    int currentVersion = getAppVersion(context);
		    if (registeredVersion != currentVersion) {
		        Log.i(TAG, "App version changed.");
		        registrationId = null;
		    }
	    }
	    return registrationId;
	}
	
	/**
	 * @return Application's {@code SharedPreferences} holding the GCM registration.
	 */
	public SharedPreferences getGCMPreferences(Context context) {
	    // The file is named after PromoxMainActivity's full class name, which keeps the
	    // registration id and its version apart from "userdetails".
	    return getSharedPreferences(PromoxMainActivity.class.getName(),
	            Context.MODE_PRIVATE);
	}
	
	/**
	 * @return Application's {@code SharedPreferences} holding the user details.
	 */
	public SharedPreferences getPreferences() {
	    return getSharedPreferences("userdetails",
	            Context.MODE_PRIVATE);
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        // This integer versionCode is what getRegistrationId compares; a lookup failure for
	        // the app's own package becomes an unchecked exception.
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	public String getDeviceId(Context context) {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public String getAppVersion() {
		String retVal = null;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;

			// Formats versionName into R.string.app_version; if the package lookup fails the
			// method returns null, so callers must handle null.
			retVal = getString(R.string.app_version, version);
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG, "App version not found.");
			Log.e(TAG, e.getMessage(), e);
		}

		return retVal;
	}
	
	public void hideSoftKeyboard() {
	    // With no focused view there is no window token to use, so nothing is hidden.
	    if(getCurrentFocus()!=null) {
	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public LatLng getPosition() {
		SharedPreferences userDetails = getPreferences();
		// When the user has set a manual position the stored coordinates are used; otherwise a
		// live fix is taken from GPSTracker.
		boolean manualPosition = userDetails.getBoolean(X_USER_MANUAL_POSITION, false);
		Double lat = null;
		Double lng = null;
		
		if (!manualPosition) {
			GPSTracker gps = new GPSTracker(this);
			
			// check if GPS enabled		        
		    // can't get location
	        // GPS or Network is not enabled
	        // Ask user to enable GPS/network in settings
		    if (!gps.canGetLocation()) {
		    	// With no location source the settings prompt is shown and null is returned,
		    	// leaving the stored coordinates untouched, so callers must handle a null
		    	// position.
		    	gps.showSettingsAlert();
		    	return null;
		    }
	        lat = gps.getLatitude();
	        lng = gps.getLongitude();
	        
			// Coordinates are saved as strings so the manual branch can parse them back with
			// Double.valueOf, and the no-position flag is cleared because a position is now known.
			userDetails.edit().putString(X_USER_LAT, lat.toString()).apply();
			userDetails.edit().putString(X_USER_LNG, lng.toString()).apply();
			userDetails.edit().putBoolean(X_USER_NO_POSITION, false).apply();

		} else {
			// Missing keys default to "0.0", so manual mode with nothing saved yields LatLng(0.0,
			// 0.0).
			lat = Double.valueOf(userDetails.getString(X_USER_LAT, "0.0"));
			lng = Double.valueOf(userDetails.getString(X_USER_LNG, "0.0"));
			userDetails.edit().putBoolean(X_USER_NO_POSITION, false).apply();
		}
		
		return new LatLng(lat, lng);
	}
	
	public boolean showGPSAlert() {
		boolean showAlert = false;
		boolean manualPosition = getPreferences().getBoolean(X_USER_MANUAL_POSITION, false);
		boolean noPosition = getPreferences().getBoolean(X_USER_NO_POSITION, false);
		
		GPSTracker gps = new GPSTracker(this);
		// The alert shows only when no location source is available and neither the manual flag
		// nor the no-position flag is set; for example, GPS off with a manual position returns
		// false and shows nothing.
		if (!gps.canGetLocation() && !manualPosition && !noPosition) {
	        // GPS or Network is not enabled
	        // Ask user to enable GPS/network in settings
			showAlert = true;
	    }
		
		if (showAlert) {
			gps.showSettingsAlert();
		}
		
		return showAlert;
	}

	
}
