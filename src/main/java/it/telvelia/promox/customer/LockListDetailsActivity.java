/*
 * Shows one locked promotion taken from the launching intent: its text fields, its end date and
 * two embedded fragments for price/image and sale point. Renew and cancel buttons appear according
 * to the promotion and lock statuses. Each button opens a confirmation dialog, and its OK button
 * starts an async request carrying the lock id. The cloud name read in onCreate is used later by
 * onWindowFocusChanged to load the promo and logo images. Result codes reaching onActivityResult
 * either close this screen with LOCK_NEW passed on, or are handed to the sale point fragment.
 */
package it.telvelia.promox.customer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.asynctask.AsyncRemoveLock;
import it.telvelia.promox.customer.asynctask.AsyncSetLock;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.dialog.GenericLockConfirmDialog;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.entity.PromotionLocked;

import java.text.DateFormat;
import java.util.Locale;

public class LockListDetailsActivity extends GenericActivity{
	
	/**
	 * Looked up at the end of onCreate, then dereferenced without a null check in
	 * onWindowFocusChanged and onActivityResult.
	 */
	private SalePointDetailsFragment 		fragmentDetailSalePoint;
	private PromoImagePriceDetailFragment 	fragmentDetailPrice;
	
	private Promotion 				promotion;
	/**
	 * Read from the "userdetails" preferences; when it is null, both image fetches in
	 * onWindowFocusChanged are skipped.
	 */
	private String					cloudName;
	
	/**
	 * Copied from promotionLocked. Renew sends it under the key "id", cancel under the key
	 * "lockId".
	 */
	private Long					lockId;
	private PromotionLocked			promotionLocked;
	
	/**
	 * Replaced on every button tap. An OK listener dismisses whichever dialog this field holds at
	 * the moment the OK button is pressed.
	 */
	private GenericLockConfirmDialog lockConfirmDialog;
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sent on every onCreate, so a recreated activity reports the screen view again.
		Tracker tracker = AnalyticsTrackerApplication.tracker;
		tracker.setScreenName(GAScreenView.PROMO_LOCKS_DETAILS.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		setContentView(R.layout.activity_lock_list_details);
		
		SharedPreferences pref = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		cloudName = pref.getString("cloudName", null);
		
		// The intent extras are dereferenced directly, and both promotion and lockId are derived
		// from this one object.
		promotionLocked = (PromotionLocked) getIntent().getExtras().getSerializable(".tPromoLocked");
		promotion = (promotionLocked != null) ? promotionLocked.getTPromotion() : null;
		lockId = (promotionLocked != null) ? promotionLocked.getId() : null;
	    
	    ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// The LinearLayout only supplies layout params for inflation; with attachToRoot false,
			// the view is not attached to it.
			View customActionBarView = getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(this), false);
			actionBar.setCustomView(customActionBarView);
	        
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setDisplayShowCustomEnabled(true);  
	        actionBar.setDisplayShowTitleEnabled(false);

	        // setHomeButtonEnabled exists only from API 14, so the runtime check matches the
	        // @TargetApi annotation on the method.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	        	actionBar.setHomeButtonEnabled(true);
		}
		
		fragmentDetailPrice = (PromoImagePriceDetailFragment) getFragmentManager().findFragmentById(R.id.fragmentDetailImagePrice);
		// isInLayout is true only for a fragment declared in the XML layout, not for one added in
		// code.
		if (fragmentDetailPrice != null && fragmentDetailPrice.isInLayout()) {
			fragmentDetailPrice.setInfo(promotion);	
		}
		
		final TextView titleText = (TextView) findViewById(R.id.title);
		final TextView descriptionText = (TextView) findViewById(R.id.description);
		final TextView priceOptText = (TextView) findViewById(R.id.priceOption);
		final TextView categoryText = (TextView) findViewById(R.id.category);
		final TextView lockedQtyText = (TextView) findViewById(R.id.lockedQty);
		final TextView endDateText = (TextView) findViewById(R.id.endDate);
		final TextView verificationCodeText = (TextView) findViewById(R.id.verificationCode);
		
		final ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.progressBarPromoImg);
		mProgressBar.setVisibility(View.INVISIBLE);
		
		final Button lockBtn = (Button) findViewById(R.id.lockPromotionBtn);
		final Button cancelLockBtn = (Button) findViewById(R.id.cancelLockPromotionBtn);
		
		
		titleText.setText(promotion.getTitle());
		descriptionText.setText(promotion.getDescription());
		priceOptText.setText(promotion.getPriceOption().getPriceOpt());
		categoryText.setText(promotion.getCategory().getCategory());
		lockedQtyText.setText(String.valueOf(promotionLocked.getLockedQty().intValue()));
		// The font shrinks when the locked quantity is above 999, four digits or more: size 20.
		if (promotionLocked.getLockedQty().intValue() > 999 )
			lockedQtyText.setTextSize(20);
		verificationCodeText.setText(getString(R.string.promo_coupon_code, promotionLocked.getCouponCode()));
		
		// Date (LONG style) and time (SHORT style) both use the default locale and are formatted
		// from the same end timestamp in milliseconds, then joined through the promo_date_time
		// string.
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
		DateFormat dft = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		long endTime = promotion.getEndTimestamp();
	  	String fullDate = getString(R.string.promo_date_time, df.format(endTime), dft.format(endTime));
	  	endDateText.setText(fullDate);
	  	
	  	// Status -2 is treated as expired: the else branch shows only a disabled "expired" button
	  	// and never offers cancel.
	  	if (promotion.getStatus().intValue() != -2){
	  		endDateText.setVisibility(View.VISIBLE);

		  	// Only lock status 2 offers renew. The cancel check below accepts any positive status,
		  	// so status 2 shows both buttons, status 1 shows only cancel, and 0 or a negative
		  	// status shows neither.
		  	if (promotionLocked.getStatus().getStatus().intValue()==2){
				lockBtn.setVisibility(View.VISIBLE);
				lockBtn.setText(R.string.promo_lock_renew_title);
				lockBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String title = getString(R.string.promo_lock_renew_title);
						// The disclaimer is filled with the upper-cased promotion title, the
						// locked quantity and the coupon code.
						String message = getString(R.string.promo_lock_renew_disclaimer, promotionLocked.getTPromotion().getTitle().toUpperCase(Locale.getDefault()), promotionLocked.getLockedQty(), promotionLocked.getCouponCode());
						OnClickListener okBtnListener = new OnClickListener() {
							@Override
							public void onClick(View view) {				
								// The URL is server address plus API version plus path,
								// concatenated with no separator added here.
								final String urlPath = PromoxUtils.getManifestMetadata(LockListDetailsActivity.this, "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(LockListDetailsActivity.this, "PROMOX_API_VERSION") + "/locks/renewLock";
								HttpParams params = new HttpParams();
								params.put("id", lockId);
								new AsyncSetLock(LockListDetailsActivity.this, params).execute(urlPath);
								// The dialog closes as soon as the task starts, without waiting
								// for its result.
								lockConfirmDialog.dismiss();
							}
						};
				    	lockConfirmDialog = GenericLockConfirmDialog.newInstance();
				    	lockConfirmDialog.setArguments(title, message, okBtnListener, getString(R.string.common_confirm_btn), getString(R.string.common_cancel_btn));
				    	lockConfirmDialog.show(getFragmentManager(), "renew_lock_dialog");
					}
				});
			}
			
		  	if (promotionLocked.getStatus().getStatus().intValue()>0){
		  		cancelLockBtn.setVisibility(View.VISIBLE);
		  		cancelLockBtn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String title = getString(R.string.promo_lock_remove_title);
						String message = getString(R.string.promo_lock_remove_disclaimer, promotionLocked.getTPromotion().getTitle().toUpperCase(Locale.getDefault()));
						OnClickListener okBtnListener = new OnClickListener() {
							@Override
							public void onClick(View view) {				
								final String urlPath = PromoxUtils.getManifestMetadata(LockListDetailsActivity.this, "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(LockListDetailsActivity.this, "PROMOX_API_VERSION") + "/locks/cancel";
								HttpParams params = new HttpParams();
								// This request uses the key "lockId", while the renew request
								// sends the same value as "id".
								params.put("lockId", lockId);
								new AsyncRemoveLock(LockListDetailsActivity.this, params).execute(urlPath);
								lockConfirmDialog.dismiss();
							}
						};
				    	lockConfirmDialog = GenericLockConfirmDialog.newInstance();
				    	lockConfirmDialog.setArguments(title, message, okBtnListener, getString(R.string.common_confirm_btn), getString(R.string.common_cancel_btn));
				    	lockConfirmDialog.show(getFragmentManager(), "remove_lock_dialog");
					}
				});
		  	}
	  	} else {
			lockBtn.setVisibility(View.VISIBLE);
			// No listener is attached and clicks are disabled, so the button only displays the
			// expired label, with the disabled drawable and white text.
			lockBtn.setClickable(false);
			lockBtn.setBackgroundResource(R.drawable.btn_generic_disabled_solid);
			lockBtn.setTextColor(ContextCompat.getColor(this, R.color.white));
			lockBtn.setText(R.string.promo_expired_btn);
	  	}
	  
		fragmentDetailSalePoint = (SalePointDetailsFragment) getFragmentManager().findFragmentById(R.id.fragmentDetailSalePoint);
		if (fragmentDetailSalePoint != null && fragmentDetailSalePoint.isInLayout()) {
			fragmentDetailSalePoint.setInfo(promotion.getSalePoint());	
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// This runs on every focus gain and loss, so the fetches can repeat. mImageFetcher is not
		// declared here and comes from GenericActivity.
		if (promotion.getPromoImg() != null && cloudName != null)
			fragmentDetailPrice.fetchPromoImg(cloudName, mImageFetcher);
		
		if (promotion.getSalePoint().getLogoImg() != null && cloudName != null)
			fragmentDetailSalePoint.fetchLogoImg(cloudName, promotion.getOwner(), mImageFetcher);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
		// LOCK_NEW is passed back to the caller before closing. LockListFragment reacts to LOCK_NEW by
		// going back as well.
		if (resultCode == Constants.LOCK_NEW) {
			setResult(Constants.LOCK_NEW);
			finish();
		}
		
		// SALE_POINT_LIKE results belong to the sale point fragment and are forwarded to it.
		if (resultCode == Constants.SALE_POINT_LIKE) {
			fragmentDetailSalePoint.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Home/up simply finishes this activity, returning to whatever launched it.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}
}
