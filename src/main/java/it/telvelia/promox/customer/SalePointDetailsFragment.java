/*
 * Shows one sale point's details: its owner's shop rating, logo, name, address and icons for
 * directions, web site and phone. onCreateView inflates the layout, reads the login state and the
 * stored user id, and binds the view fields; setInfo must come after it, because it stores the
 * SalePoint and fills and wires those views. fetchLogoImg also reads the stored sale point, so it
 * needs setInfo first. Toggling the preferred icon sends an add or remove request, chosen by
 * isPreferred. The icon and that flag change only when onActivityResult receives a SALE_POINT_LIKE
 * result, and every result is passed on to the host activity.
 */
package it.telvelia.promox.customer;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import it.telvelia.promox.customer.asynctask.AsyncFetchSalePointPremium;
import it.telvelia.promox.customer.asynctask.AsyncSalePointAddLike;
import it.telvelia.promox.customer.asynctask.AsyncSalePointRemoveLike;
import it.telvelia.promox.customer.asynctask.AsyncSendGAnalyticsLocation;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.dialog.FeedbackShopListDialog;
import it.telvelia.promox.customer.dialog.LoginRequiredDialog;
import it.telvelia.promox.customer.entity.SalePoint;
import it.telvelia.promox.customer.entity.User;
import it.telvelia.promox.customer.image.ImageUtils;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;
import it.telvelia.promox.customer.service.GPSTracker;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SalePointDetailsFragment extends Fragment {

    private String TAG = getClass().getName();

    /* Context */
    private Context context;
	/**
	 * Read once in onCreateView, so a login after that is not seen by this fragment's listeners or
	 * by setInfo.
	 */
	private boolean isLogged = false;
	/**
	 * Decides whether a tap on the preferred icon asks for remove or for add; it is seeded by
	 * setInfo and then changed only by updatePreferredBtn.
	 */
	private boolean isPreferred = false;
	
	/* Shop General Info */
	private SalePoint salePoint;
	/**
	 * Holds -1 when no ".tUserId" was stored.
	 */
	private long userId;
	private ImageView preferredImg;
	private RelativeLayout preferredLyt;
	private RatingBar shopRatingBar;
	private TextView shopRatingVotes;
	private TextView shopRatingAverage;
	private ImageView logoImg;
    private ProgressBar progressBarLogoImg;

    private TextView salePointDenominationText, salePointAddressText;
    private ImageView imageWeb, imageGPS, imagePhone;
    private Button showDetailsBtn;

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	final View view = inflater.inflate(R.layout.fragment_detail_sale_point, container, false);
    	
    	/* Context */
    	context = getActivity();
    	
    	isLogged = ((GenericActivity)getActivity()).isLogged();
    	
    	/* Shop General Info */
		logoImg = (ImageView) view.findViewById(R.id.logoImg);
		progressBarLogoImg = (ProgressBar) view.findViewById(R.id.progressBarLogoImg);
		shopRatingBar = (RatingBar) view.findViewById(R.id.shopRatingBar);
		shopRatingVotes = (TextView) view.findViewById(R.id.shopRatingVotes);
		shopRatingAverage = (TextView) view.findViewById(R.id.shopRatingAverage);
		LinearLayout shopRatingLayout = (LinearLayout) view.findViewById(R.id.shopRatingLayout);
		// Reads the salePoint field at click time, so it relies on setInfo having run before the
		// layout is tapped.
		shopRatingLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	FeedbackShopListDialog feedbackdialog = FeedbackShopListDialog.newInstance();
				feedbackdialog.setArguments(getActivity(),salePoint.getOwner().getId(),salePoint.getDenomination());
				feedbackdialog.show(getActivity().getFragmentManager(), "feedback_list_dialog");
			}
		});

        preferredImg = (ImageView) view.findViewById(R.id.preferredImg);
        preferredLyt = (RelativeLayout) view.findViewById(R.id.preferredLyt);
        
		SharedPreferences preferences = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		userId = preferences.getLong(".tUserId", -1L);
			
		/* Other shop info */
		imageGPS = (ImageView) view.findViewById(R.id.imageGPS);
		imagePhone = (ImageView) view.findViewById(R.id.imagePhone);
		imageWeb = (ImageView) view.findViewById(R.id.imageWeb); 
		salePointDenominationText = (TextView) view.findViewById(R.id.salePointDenomination);
		salePointAddressText = (TextView) view.findViewById(R.id.salePointAddress);
		showDetailsBtn = (Button) view.findViewById(R.id.showDetailsBtn);
    	
        return view; 
    }
    
    public void setInfo(final SalePoint salePoint){
    	
    	this.salePoint = salePoint;
    	
    	// The details button appears only once a sale point has been supplied.
    	showDetailsBtn.setVisibility(View.VISIBLE);
    	isPreferred = salePoint.isPreferred();
    	preferredImg.setSelected(isPreferred);
    	
    	// When logged in, the sale point is sent with the account id to the preferred remove or
    	// add endpoint. The URL is the manifest's server address and API version followed by the
    	// path. The flag is not flipped here; the icon changes only after the result comes back
    	// through onActivityResult. When not logged in, a login-required dialog is shown instead.
    	View.OnClickListener onClickPreferred = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLogged){
					JSONObject toSend = new JSONObject();
					try {
						toSend.put("accountId", userId);
						toSend.put("salePointId", salePoint.getId());
						
						if (isPreferred)
							new AsyncSalePointRemoveLike(getActivity(),toSend)
							.execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS")+ PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/salepoints/preferred/remove");
						else
							new AsyncSalePointAddLike(getActivity(),toSend)
							.execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS")+ PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/salepoints/preferred/add");
							
					} catch (JSONException jse){
						Log.e(TAG, "Cannot create JSON object", jse);
					}					
				} else {
					LoginRequiredDialog loginRequiredDialog = LoginRequiredDialog.newInstance();
					loginRequiredDialog.setArguments(getString(R.string.sale_point_preferred_login_required_msg));
					loginRequiredDialog.show(getFragmentManager(), "login_required_dialog");
				}
			}
		};
		preferredLyt.setOnClickListener(onClickPreferred);
			
		// The premium details request goes out only when logged in, but the location analytics
		// step below runs on every tap, whenever GPSTracker reports that it can get a location.
		showDetailsBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (isLogged){
					HttpParams params = new HttpParams();
					params.put("id", salePoint.getId());
					params.put("accountId", Long.valueOf(userId));
					new AsyncFetchSalePointPremium(getActivity(), params).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS")+ PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/salepoints/getDetails");
				} else {
					LoginRequiredDialog loginRequiredDialog = LoginRequiredDialog.newInstance();
					loginRequiredDialog.setArguments(getString(R.string.sale_point_premium_login_required_msg));
					loginRequiredDialog.show(getFragmentManager(), "login_required_dialog");
				}
				
				/* GPS tracking */
				GPSTracker gps = new GPSTracker(getActivity());
				// The current latitude and longitude are posted together with an analytics event
				// built from the UI-action, button-pressed and premium-view labels.
				if(gps.canGetLocation()){
					HttpParams params = new HttpParams();
					params.put("lat", Double.valueOf(gps.getLatitude()));
					params.put("lon", Double.valueOf(gps.getLongitude()));
					
					Map<String,String> trackerEvent = new HitBuilders.EventBuilder()
					.setCategory(GAScreenView.EVENT_UI_ACTION.toString())
					.setAction(GAScreenView.EVENT_BTN_PRESSED.toString())
					.setLabel(GAScreenView.EVENT_SALE_POINT_PREMIUM_VIEW.toString())
					.build();
					
					/* Send the info */
					new AsyncSendGAnalyticsLocation(params, trackerEvent)
					.execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS")+ PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/utils/geoloc/point");
				}
			}
		});
			
		// The owner's rating is filled here as well, so the header is complete even before
		// fetchLogoImg runs.
		shopRatingAverage.setText(String.valueOf(salePoint.getOwner().getFbackRatingAsShop()));
		shopRatingAverage.setVisibility(View.VISIBLE);
		shopRatingBar.setRating((float)salePoint.getOwner().getFbackRatingAsShop());
		shopRatingVotes.setText(getString(R.string.feedback_vote_total,salePoint.getOwner().getFbackVotesAsShop()));
			
		// disabled icons when not logged
		if (isLogged){
			imageGPS.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					double latitude = salePoint.getAddressLat();
					double longitude = salePoint.getAddressLong();
					// Builds a geo URI centred on the sale point, with the coordinates repeated as
					// the query, an encoded "name - address" label in parentheses, and zoom 23.
					String uriString = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "("
							+ Uri.encode(salePoint.getName() + " - "+ salePoint.getAddressAsString()) + ")&z=23";
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					
					intent.setData(Uri.parse(uriString));
					// Checking resolveActivity first means that a device with no map app gets a
					// toast instead of an ActivityNotFoundException.
					if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					    startActivity(intent);
					} else {
						Toast.makeText(getActivity(),getString(R.string.common_intent_not_available),Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else imageGPS.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.gps_disabled));
		
		final String wwwSite = salePoint.getContactWwwSite();
		// The icon is made visible only for a non-empty site; otherwise it keeps the visibility
		// set in the layout.
		if (wwwSite != null && !wwwSite.isEmpty()){
			
			imageWeb.setVisibility(View.VISIBLE);
			if (isLogged){
				imageWeb.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						String www = wwwSite;
						if (!wwwSite.startsWith("http"))
							www = "http://" + wwwSite;
						
						intent.setData(Uri.parse(www));
						if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
						    startActivity(intent);
						} else {
							Toast.makeText(getActivity(),getString(R.string.common_intent_not_available),Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else imageWeb.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.web_disabled));
		}
		
		final String prefPhoneNo = salePoint.getPrefPhoneNo();
		if (prefPhoneNo != null && !prefPhoneNo.isEmpty()){
			
			imagePhone.setVisibility(View.VISIBLE);
			if (isLogged){
				imagePhone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						// Spaces are removed before the number goes into the URI, e.g. "02 123
						// 456" gives "tel:02123456". ACTION_CALL starts the call directly rather
						// than opening the dialler.
						callIntent.setData(Uri.parse("tel:" + prefPhoneNo.replace(" ", "").trim()));
						if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
						    startActivity(callIntent);
						} else {
							Toast.makeText(getActivity(),getString(R.string.common_intent_not_available),Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else imagePhone.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.phone_disabled));
		}
		
		// When logged in, the real name and the formatted address are shown, with the district
		// upper-cased in the default locale. Otherwise, login-required placeholders are shown in
		// bold italic and italic.
		if (isLogged) {
			salePointDenominationText.setText(salePoint.getDenomination());
			salePointAddressText.setText(getString(R.string.promo_sale_point_address,
					salePoint.getAddrStreet(),
					salePoint.getAddrZipcode(),
					salePoint.getAddrCity(),
					salePoint.getAddrDistrict().toUpperCase(Locale.getDefault())));
		} else {
			salePointDenominationText.setTypeface(salePointDenominationText.getTypeface(), Typeface.BOLD_ITALIC);
			salePointAddressText.setTypeface(salePointAddressText.getTypeface(), Typeface.ITALIC);
			salePointDenominationText.setText(R.string.account_login_required_sale_point_denomination);
			salePointAddressText.setText(R.string.account_login_required_sale_point_address);
		}
    }

    /***
	 * Shows the owner's shop rating and loads the sale point logo
	 */
	public void fetchLogoImg(String cloudName, User owner, ImageFetcher mImageFetcher) {
		
		shopRatingAverage.setText(String.valueOf(owner.getFbackRatingAsShop()));
		shopRatingAverage.setVisibility(View.VISIBLE);
		shopRatingBar.setRating((float)owner.getFbackRatingAsShop());
		shopRatingVotes.setText(getString(R.string.feedback_vote_total,owner.getFbackVotesAsShop()));
		// The logo loads only when the view exists, the stored sale point has a logo and a
		// cloudName was given. The fetcher's image size is set to the list thumbnail size first,
		// which also changes that size for later loads through the same fetcher.
		if (logoImg != null && salePoint.getLogoImg() != null && cloudName != null){
			String url = ImageUtils.getUrl(getActivity(), salePoint.getLogoImg(), Long.valueOf(owner.getId()), cloudName, false, false);
			mImageFetcher.setImageSize(ImageUtils.getImageListThumbSize(getActivity()));
			mImageFetcher.loadImage(url, logoImg, progressBarLogoImg);
		}
    }
    
    /**
     * Keeps the flag, the icon's selected state and the stored SalePoint in agreement, so that the
     * next tap sends the opposite request.
     */
    private void updatePreferredBtn(boolean preferred){
	    	
    	this.isPreferred = preferred;
    	preferredImg.setSelected(isPreferred);
		this.salePoint.setPreferred(isPreferred);
	}
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        super.onActivityResult(requestCode, resultCode, data);
        // result code carrying the updated preferred state
        if (resultCode == Constants.SALE_POINT_LIKE){
		    // For this result code, data is expected to carry a "preferred" boolean extra.
		    updatePreferredBtn(data.getExtras().getBoolean("preferred"));
        }
        ((GenericActivity)context).setResult(resultCode, data);

    } 
}
