/*
 * Shows the details of one promotion, received as the serializable ".tPromo" intent extra.
 * onCreate reads that promotion, plus the user id and cloud name from the "userdetails"
 * preferences. It then fills the views and hands the promotion and its sale point to the two
 * embedded fragments. Image loading is started from onWindowFocusChanged, once those fragments are
 * set up. Lock and like taps go through onClick, which requires a login first. The share menu item
 * builds a page URL and asks for it to be shortened in the background. publishLink sends a given
 * link through a share chooser.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudinary.Cloudinary;
import com.cloudinary.Transformation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.asynctask.AsyncFetchShortUrlOkhttp;
import it.telvelia.promox.customer.asynctask.AsyncSetLike;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.dialog.LockConfirmDialog;
import it.telvelia.promox.customer.dialog.LoginRequiredDialog;
import it.telvelia.promox.customer.entity.Promotion;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PromoListDetailsActivity extends GenericActivity implements View.OnClickListener {
	
	private SalePointDetailsFragment fragmentDetailSalePoint;
	private PromoImagePriceDetailFragment fragmentDetailPrice;
	private Promotion promotion;
	private String cloudName;
	private long userId;
	private Button likeButton;
	private boolean liked;

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		Tracker tracker = AnalyticsTrackerApplication.tracker;
		tracker.setScreenName(GAScreenView.PROMO_DETAILS.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());
        
        setContentView(R.layout.activity_promo_list_details);
        
		ActionBar mActionBar = getActionBar();
		if (mActionBar != null) {
			View mCustomView = getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(this), false);
			mActionBar.setCustomView(mCustomView);
			mActionBar.setDisplayHomeAsUpEnabled(true); //show the up (back) button
			mActionBar.setDisplayShowCustomEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mActionBar.setHomeButtonEnabled(true); //enable the app icon as home button
			}
		}
        
        // The intent must carry extras that hold the promotion; a missing promotion fails on the
        // next lines. userId falls back to -1 when it was never stored.
        promotion = (Promotion)getIntent().getExtras().getSerializable(".tPromo");
        SharedPreferences settings = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        userId = settings.getLong(".tUserId", -1);
        cloudName = settings.getString("cloudName", null);
        // liked is read once here. onClick uses it to choose between the remove-like and set-like
        // endpoints.
        liked = promotion.getLiked();
        
        fragmentDetailPrice = ((PromoImagePriceDetailFragment) getFragmentManager().findFragmentById(R.id.fragmentDetailImagePrice));
        // The fragment is filled only when it was declared in this layout.
        if (fragmentDetailPrice != null && fragmentDetailPrice.isInLayout()) {
            fragmentDetailPrice.setInfo(promotion);
        }
        
        TextView title = (TextView)findViewById(R.id.title);
        TextView description = (TextView)findViewById(R.id.description);
        TextView category = (TextView)findViewById(R.id.category);
        TextView stockAvailable = (TextView)findViewById(R.id.stockAvailable);
        TextView stockAvailableLabel = (TextView)findViewById(R.id.stockAvailableLbl);
        TextView priceOption = (TextView)findViewById(R.id.priceOption);
        TextView distance = (TextView)findViewById(R.id.distance);
        TextView dateEnd = (TextView)findViewById(R.id.dateEnd);
        Button lockPromotionBtn = (Button)findViewById(R.id.lockPromotionBtn);
        likeButton = (Button)findViewById(R.id.likeBtn);
        
        title.setText(promotion.getTitle());
        description.setText(promotion.getDescription());
        priceOption.setText(promotion.getPriceOption().getPriceOpt());
        category.setText(promotion.getCategory().getCategory());
        // Lock function 1 shows the lock button and the stock count. Lock function 2 shows the
        // like button. Any other id makes neither visible here.
        int lockFunctionId = promotion.getSalePoint().getLockFunction().getId();

        switch(lockFunctionId) {
        case 1:
        	lockPromotionBtn.setVisibility(View.VISIBLE);
        	// Only when stock is left does the button get a click listener. Otherwise it gets the
        	// disabled look and the out-of-stock text, and tapping it does nothing.
        	if (promotion.getStockAvailable() > 0) {
        		lockPromotionBtn.setOnClickListener(this);
        	}
        	else {
                lockPromotionBtn.setBackgroundResource(R.drawable.btn_generic_disabled_solid);
                lockPromotionBtn.setText(R.string.promo_qty_out_btn);
        	}
        	stockAvailable.setVisibility(View.VISIBLE);
        	stockAvailableLabel.setVisibility(View.VISIBLE);
        	stockAvailable.setText(String.valueOf(promotion.getStockAvailable()));
        	// Counts above 999, which means four or more digits, get a smaller text size so they
        	// fit.
        	if (promotion.getStockAvailable() > 999) {
        		stockAvailable.setTextSize(20.0f);
        	}
        	break;
        	
        case 2:        	
        	likeButton.setVisibility(View.VISIBLE);
        	updateLikeBtn(liked);
            likeButton.setOnClickListener(this);
        	break;
        default:
            break;
        }

        if (promotion.getDistance() != null ) {
        	distance.setVisibility(View.VISIBLE);
        	// distance is in meters: split it into whole km and remaining meters
        	long distMeters = promotion.getDistance().longValue();
        	// Example: 2350 m gives 2 km and 350 m, shown as both texts joined by a space. 800 m
        	// gives 0 km, so only the metres text is shown.
        	int distKm = (int) (distMeters / 1000);
        	int distM = (int) (distMeters % 1000);
    		String sKm = getString(R.string.promo_distance_km, distKm);
    		String sM = getString(R.string.promo_distance_m, distM);
    		distance.setText((distKm > 0 ? sKm + " " : "") + sM);
        }

        if (promotion.getExpiringString() != null) {
        	dateEnd.setVisibility(View.VISIBLE);
        	// The string is read as days:hours:minutes and needs at least three integer fields;
        	// otherwise parsing throws. Example: "2:5:10" shows days and hours and drops the
        	// minutes. "0:0:25" shows only minutes and turns red because it is 30 minutes or less.
        	String[] timerValues = promotion.getExpiringString().split(":");
        	String d = "";
    		String h = "";
    		String m = "";
    		if (Integer.parseInt(timerValues[0]) > 0) { 
    			d = getResources().getQuantityString(R.plurals.common_days, Integer.parseInt(timerValues[0]), timerValues[0]) + " ";
    		}
    		if (Integer.parseInt(timerValues[1]) > 0) { 
    			h = getResources().getQuantityString(R.plurals.common_hours, Integer.parseInt(timerValues[1]), timerValues[1]) + " ";
    		}
    		if (Integer.parseInt(timerValues[2]) > 0) { 
    			m = getString(R.string.promo_deadline_mins, Integer.parseInt(timerValues[2]));
    		}
    		if (Integer.parseInt(timerValues[0]) == 0 && Integer.parseInt(timerValues[1]) == 0 && Integer.parseInt(timerValues[2]) <= 30) {
    			dateEnd.setTextColor(ContextCompat.getColor(this, R.color.layout_locks));
    		}
        	
			// With days left, only days and hours are shown; otherwise hours and minutes are
			// shown.
			dateEnd.setText((Integer.parseInt(timerValues[0]) > 0 ? (d + h) : (h + m)));
        } else {
        	// A missing expiry string is treated as expired. For lock function 1 the lock button
        	// is also made unclickable and relabelled, which overrides the stock-based setup
        	// above.
        	dateEnd.setTextColor(ContextCompat.getColor(this, R.color.layout_locks));
        	dateEnd.setText(R.string.promo_expired);
            switch(lockFunctionId) {
            case 1:
    			  lockPromotionBtn.setClickable(false);
    			  lockPromotionBtn.setBackgroundResource(R.drawable.btn_generic_disabled_solid);
    			  lockPromotionBtn.setText(R.string.promo_expired_btn);
    			break;
    		  default:
    			break;
    		}
        }

		fragmentDetailSalePoint = ((SalePointDetailsFragment) getFragmentManager()
				.findFragmentById(R.id.fragmentDetailSalePoint));
        if (fragmentDetailSalePoint != null && fragmentDetailSalePoint.isInLayout()) {
        	fragmentDetailSalePoint.setInfo(promotion.getSalePoint());
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// This runs on every focus gain and loss, so the fetches repeat each time. Both fragments
    	// must be non-null by then. mImageFetcher is inherited from GenericActivity.
    	if(promotion.getPromoImg() != null && cloudName != null) {
    		fragmentDetailPrice.fetchPromoImg(cloudName, mImageFetcher);
    	}
    	if(promotion.getSalePoint().getLogoImg() != null && cloudName != null) {
    		fragmentDetailSalePoint.fetchLogoImg(cloudName, promotion.getOwner(), mImageFetcher);
    	}
    }
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code SALE_POINT_LIKE is forwarded to the sale point fragment.
		if (resultCode == Constants.SALE_POINT_LIKE) {
			// fragmentDetailSalePoint must exist when a SALE_POINT_LIKE result arrives.
			fragmentDetailSalePoint.onActivityResult(requestCode, resultCode, data);
		}
	}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.promotion_detail_menu, menu);
        return true;
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ret becomes true only for the home item. The share item still returns whatever the
		// superclass reports.
		boolean ret = false;
    	switch (item.getItemId()) {
		case android.R.id.home:
            finish();
			ret = true;
			break;
		default:
			break;
		}
    	
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
    	if (item.getItemId() == R.id.action_share) {
    		
    		  Map<String, Object> config = new HashMap<String, Object>();
    		  config.put("cloud_name", getCloudname());
    		  config.put("secure", true);
    		  Cloudinary mobileCloudinary = new Cloudinary(config);
    		 
    		  // The image field is a pipe-separated list, and only its first entry is used for the
    		  // preview.
    		  String[] promoImgList = this.promotion.getPromoImg().split("\\|");
    		  String description = this.promotion.getDescription();
    		  // The description is cut at its first newline, when one appears after index 0, and
    		  // is capped at 100 characters. Example: a newline at 40 gives 40 characters. With no
    		  // newline, a 250-character text gives 100. A newline at index 0 is ignored, so the
    		  // cap alone applies.
    		  int descriptionLength = Math.min(description.indexOf("\n") > 0 ? description.indexOf("\n") : description.length(), 100);
    		  // The preview URL is a secure Cloudinary URL, limited to 600x600 in jpg, for the
    		  // path "ownerId/firstImage".
    		  String imageUrl = mobileCloudinary.url().transformation(new Transformation()
    		    .width(600).height(600).crop("limit").fetchFormat("jpg"))
			    .generate(promotion.getOwner().getId() + "/" + promoImgList[0]);
    		  
    		  try {
				// Only the title and the shortened description are URL-encoded, as UTF-8. Any
				// failure while building the URL or starting the request is only logged, and
				// nothing is shared.
				String url = PromoxUtils.getManifestMetadata(this, "PROMOX_STATIC_ADDRESS") 
							+ "/promozione.php?image=" + imageUrl + "&title=" 
							+ URLEncoder.encode(this.promotion.getTitle(), "UTF-8") + "&description=" 
							+ URLEncoder.encode(description.substring(0, descriptionLength), "UTF-8") + "&idPromo=" 
							+ this.promotion.getId();
				HttpParams params = new HttpParams();
				params.put("url", url);
				new AsyncFetchShortUrlOkhttp(this, params).execute();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
    	}
		return ret ? ret : super.onOptionsItemSelected(item);
    }
    
    public void publishLink(String link) {
		  // Shares the promotion title followed by the given link as plain text, letting the user
		  // pick the target app.
		  Intent shareIntent = new Intent(Intent.ACTION_SEND);
		  shareIntent.setType("text/plain");
		  shareIntent.putExtra(
		  Intent.EXTRA_TEXT, this.promotion.getTitle() + " " + link);
		 
		  startActivity(Intent.createChooser(shareIntent, "send"));
    }

	@Override
	public void onClick(View v) {
		int selection = v.getId();
		
		// Without a login, neither button acts; a login-required dialog is shown instead.
		if(isLogged()) {
			if(selection == R.id.lockPromotionBtn) {
				LockConfirmDialog confirmLockFragment = LockConfirmDialog.newInstance();
				// The confirm dialog gets this activity, the promotion and the user id.
				confirmLockFragment.setArguments(PromoListDetailsActivity.this, promotion, userId);
				confirmLockFragment.show(getFragmentManager(), "confirm_lock_dialog");
			}
			else if(selection == R.id.likeBtn) {
				JSONObject toSend = new JSONObject();

				try {
					toSend.put("userId", userId);
					toSend.put("promotionId", promotion.getId());
					String url = "";
					// The current liked state picks the endpoint. Both URLs are built from the
					// server address and API version in the manifest metadata.
					if (liked) {
						url = PromoxUtils.getManifestMetadata(this, "PROMOX_SERVER_ADDRESS") 
							+ PromoxUtils.getManifestMetadata(this, "PROMOX_API_VERSION") + "/promotions/removeLike";
					}
					else {
						url = PromoxUtils.getManifestMetadata(this, "PROMOX_SERVER_ADDRESS") 
						+ PromoxUtils.getManifestMetadata(this, "PROMOX_API_VERSION") + "/promotions/setLike";
					}
					new AsyncSetLike(this, toSend).execute(url);
					// Result STOP is set as soon as the request is started, before its outcome is
					// known.
					setResult(Constants.STOP);
	        	} catch (JSONException jse) {
	        		Log.e(TAG, "Cannot create JSON object", jse);
	        	}
			}
		}
		else {
		    LoginRequiredDialog loginRequiredDialog = new LoginRequiredDialog();
		    loginRequiredDialog.show(getFragmentManager(), "login_required_dialog");
		}
	}
	
	/**
	 * The label names the opposite action: "unlike" when already liked, "like" otherwise.
	 */
	private void updateLikeBtn(boolean liked) {
		if (liked) {
			likeButton.setText(R.string.promo_like_not_btn);
		}
		else {
			likeButton.setText(R.string.promo_like_btn);
		}
	}
	

}
