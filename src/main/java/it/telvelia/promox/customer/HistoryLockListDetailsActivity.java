/*
 * Shows the details of a promotion the user has locked, received as a serialized PromotionLocked
 * under the X_PROMO_LOCKED extra. onCreate fills in the text fields, the locked quantity, the
 * coupon code, the customer's rating and the promotion's end time, and passes the promotion and
 * its sale point to two fragments from the layout. The one button opens a dialog to send feedback
 * while there is no shop feedback, or to view it otherwise. Images are fetched later in
 * onWindowFocusChanged with the cloud name read in onCreate and the ImageFetcher built by
 * GenericActivity, and sale-point like results are forwarded to the sale point fragment.
 */
package it.telvelia.promox.customer;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.dialog.FeedbackSendDialog;
import it.telvelia.promox.customer.dialog.FeedbackViewDialog;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.entity.PromotionLocked;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Detail page for locked promotion
 *
 */
public class HistoryLockListDetailsActivity extends GenericActivity {
	
	/**
	 * Read from "userdetails" in onCreate; while it is null no image is fetched.
	 */
	private String cloudName;
	
	private Promotion promotion;
	private PromotionLocked promotionLocked;
	private PromoImagePriceDetailFragment fragmentDetailPrice;
	private SalePointDetailsFragment fragmentDetailSalePoint;
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run first, because it creates the mImageFetcher that onWindowFocusChanged passes to
		// the fragments.
		super.onCreate(savedInstanceState);
		
		// A screen-view hit is sent on every onCreate, so each time the activity is recreated
		// another hit is sent.
		Tracker mTracker = AnalyticsTrackerApplication.tracker;
		mTracker.setScreenName(GAScreenView.PROMO_HISTORY_DETAILS.toString());
		mTracker.send(new HitBuilders.AppViewBuilder().build());
		
		setContentView(R.layout.activity_history_lock_list_details);
		SharedPreferences userDetails = getSharedPreferences("userdetails", MODE_PRIVATE);
		cloudName = userDetails.getString("cloudName", null);
		// Later code reads promotion and promotionLocked without null checks, so the caller must
		// always supply this extra.
		promotionLocked = (PromotionLocked) getIntent().getExtras().getSerializable(X_PROMO_LOCKED);
		promotion = promotionLocked!=null?promotionLocked.getTPromotion():null;
		
		ActionBar actionBar = getActionBar();
		
		if(actionBar!=null) {
			// A throwaway LinearLayout is passed as parent with attach false, so the custom view
			// gets layout params without being added to that layout.
			View customActionBar = getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(this), false);
			actionBar.setCustomView(customActionBar);
			
	        actionBar.setDisplayHomeAsUpEnabled(true);
	        actionBar.setDisplayShowCustomEnabled(true);
	        actionBar.setDisplayShowTitleEnabled(false);
	        // Together with home-as-up, this sends a tap on the home icon to
	        // onOptionsItemSelected, where android.R.id.home finishes the activity.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        	actionBar.setHomeButtonEnabled(true);
	        }
		}
		
		// The framework fragment manager is used here, not the support one, and setInfo is called
		// only when the fragment is actually in the layout.
		fragmentDetailPrice = ((PromoImagePriceDetailFragment) getFragmentManager().findFragmentById(R.id.fragmentDetailImagePrice));

		if (fragmentDetailPrice != null && fragmentDetailPrice.isInLayout()) {
			fragmentDetailPrice.setInfo(promotion);
		}
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView description = (TextView) findViewById(R.id.description);
		TextView priceOption = (TextView) findViewById(R.id.priceOption);
		TextView category = (TextView) findViewById(R.id.category);
		TextView lockedQty = (TextView) findViewById(R.id.lockedQty);
		TextView completeDate = (TextView) findViewById(R.id.completeDate);
		TextView verificationCode = (TextView) findViewById(R.id.verificationCode);
		RatingBar customerRatingBar = (RatingBar) findViewById(R.id.customerRatingBar);
		TextView customerRatingNote = (TextView) findViewById(R.id.customerRatingNote);
		
		ProgressBar progressBarImg = (ProgressBar) findViewById(R.id.progressBarPromoImg);
		progressBarImg.setVisibility(View.INVISIBLE);

		final Button lockPromotionBtn = (Button) findViewById(R.id.lockPromotionBtn);
		
		title.setText(promotion.getTitle());
		description.setText(promotion.getDescription());
		priceOption.setText(promotion.getPriceOption().getPriceOpt());
		category.setText(promotion.getCategory().getCategory());
		lockedQty.setText(String.valueOf(promotionLocked.getLockedQty().intValue()));
		// Text shrinks to 20 when the locked quantity exceeds 999, i.e. has four or more digits.
		if(promotionLocked.getLockedQty().intValue() > 999)
			lockedQty.setTextSize(20);
		// The coupon code is shown through the R.string.promo_coupon_code template rather than as
		// raw text.
		verificationCode.setText(getString(R.string.promo_coupon_code, promotionLocked.getCouponCode()));
		
		// The rating area is filled only when a customer rating exists; an empty note shows the
		// feedback_no_content text instead.
		if (promotionLocked.getCustomerFeedback() != null) {
			customerRatingBar.setRating(promotionLocked.getCustomerFeedback());
			if(promotionLocked.getCustomerFeedbackNote().isEmpty()) {
				customerRatingNote.setText(getString(R.string.feedback_no_content));
			}
			else{
				customerRatingNote.setText(getString(R.string.feedback_content, promotionLocked.getCustomerFeedbackNote()));
			}
		}
		// Date in LONG style and time in SHORT style, both in the device locale, are formatted
		// from the same promotion end timestamp.
		DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
		DateFormat timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
		
		long completeTimeMillis = promotion.getEndTimestamp();

		String completeDateString = getString(R.string.promo_date_time, dateFormatter.format(completeTimeMillis), timeFormatter.format(completeTimeMillis));
		completeDate.setText(completeDateString);
		
		// With no shop feedback yet the button sends feedback; once it exists the same button only
		// views it.
		if(promotionLocked.getShopFeedback()==null){
			lockPromotionBtn.setText(R.string.feedback_send_btn);
			lockPromotionBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
					FeedbackSendDialog sendFeedBackLockFragment = FeedbackSendDialog.newInstance();
					// The dialog gets the lock id and the promotion title uppercased in the
					// default locale.
					sendFeedBackLockFragment.setArguments(promotionLocked.getId(), promotionLocked.getTPromotion().getTitle().toUpperCase(Locale.getDefault()));
					sendFeedBackLockFragment.show(getFragmentManager(), "send_feedback_dialog");
	            }
	        });
		}
		else{
			lockPromotionBtn.setText(R.string.feedback_view_btn);
			lockPromotionBtn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
					FeedbackViewDialog viewFeedBackLockFragment = FeedbackViewDialog.newInstance();
					viewFeedBackLockFragment.setArgs(promotionLocked);
					viewFeedBackLockFragment.show(getFragmentManager(), "view_feedback_dialog");
	            }
	        });
		}
		
		this.fragmentDetailSalePoint = ((SalePointDetailsFragment) getFragmentManager().findFragmentById(R.id.fragmentDetailSalePoint));
		
		if (fragmentDetailSalePoint != null && fragmentDetailSalePoint.isInLayout()) {
			fragmentDetailSalePoint.setInfo(promotion.getSalePoint());
		}
	}
	
	@Override  
	public void onWindowFocusChanged(boolean hasFocus) { 
	    super.onWindowFocusChanged(hasFocus); 
		// Runs on every focus change, gained or lost, so the images are fetched again each time;
		// both fragments found in onCreate must be present.
		if(promotion.getPromoImg() != null && cloudName!=null) {
			fragmentDetailPrice.fetchPromoImg(cloudName, mImageFetcher);
		}
		if(promotion.getSalePoint().getLogoImg() != null && cloudName!=null) {
			fragmentDetailSalePoint.fetchLogoImg(cloudName, promotion.getOwner(), mImageFetcher);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// forward the sale point result code to its fragment
		if(resultCode == Constants.SALE_POINT_LIKE){
			// Only SALE_POINT_LIKE results reach the sale point fragment; any other result is
			// handled by the superclass alone.
			this.fragmentDetailSalePoint.onActivityResult(requestCode, resultCode, data);
		}
	}
}
