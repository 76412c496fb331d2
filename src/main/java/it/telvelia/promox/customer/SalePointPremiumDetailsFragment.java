/*
 * Shows the detail page of a premium sale point: onCreateView inflates the layout, records an
 * analytics screen view, reads the login state and the stored user id, and caches the views.
 * Later, setInfo fills those views from a SalePoint and wires taps for the preferred toggle, map,
 * website, phone and the feedback list. The calls must come in order: onCreateView before setInfo,
 * and onActivityCreated, which supplies the image fetcher, before fetchLogoImg. The preferred
 * flag, its icon and the entity change only when onActivityResult receives the SALE_POINT_LIKE
 * result code.
 */
package it.telvelia.promox.customer;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.asynctask.AsyncSalePointAddLike;
import it.telvelia.promox.customer.asynctask.AsyncSalePointRemoveLike;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.dialog.FeedbackShopListDialog;
import it.telvelia.promox.customer.dialog.LoginRequiredDialog;
import it.telvelia.promox.customer.entity.SalePoint;
import it.telvelia.promox.customer.entity.User;
import it.telvelia.promox.customer.image.ImageUtils;
import it.telvelia.promox.customer.image.thumbcache.ImageFetcher;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are null until onCreateView runs, and salePoint is null until setInfo runs; the
 * click handlers read both.
 */
public class SalePointPremiumDetailsFragment extends Fragment {

    /**
     * Uses the runtime class name as the log tag for JSON errors.
     */
    private String TAG = getClass().getName();

    /**
     * Read only once, in onCreateView, so a login made while this fragment is shown is not seen
     * here.
     */
    private boolean isLogged = false;
    private boolean isPreferred = false;

    /**
     * Holds -1 when the "userdetails" preferences have no stored id.
     */
    private long userId;
    /**
     * The feedback-list click handler reads this field, so that tap relies on setInfo having run
     * first.
     */
    private SalePoint salePoint;

    /**
     * Taken from the host activity in onActivityCreated and used only by fetchLogoImg.
     */
    private ImageFetcher mImageFetcher;

    private ImageView logoImg;
    private ProgressBar progressBarLogoImg;
    private ImageView coverImg;
    private ImageView preferredImg;
    private ImageView imageGPS;
    private ImageView imagePhone;
    private ImageView imageWeb;
    private TextView shopRatingAverage;
    private RatingBar shopRatingBar;
    private TextView shopRatingVotes;
    private TextView salePointAddressText;
    private RelativeLayout preferredLyt;
    private TextView txt_description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_detail_sale_point_premium, container, false);

        // Google analytics - set screen name
        Tracker tracker = AnalyticsTrackerApplication.tracker;
        tracker.setScreenName(GAScreenView.SALE_POINT_PREMIUM_PROMO_LIST.toString());
        // Sent after the screen name is set, so the hit is recorded under that name.
        tracker.send(new HitBuilders.AppViewBuilder().build());

        // The host activity must be a GenericActivity, or this cast throws.
        isLogged = ((GenericActivity) getActivity()).isLogged();

        logoImg = (ImageView) view.findViewById(R.id.logoImg);
        progressBarLogoImg = (ProgressBar) view.findViewById(R.id.progressBarLogoImg);
        coverImg = (ImageView) view.findViewById(R.id.coverImg);
        txt_description = (TextView) view.findViewById(R.id.txt_description);

        shopRatingBar = (RatingBar) view.findViewById(R.id.shopRatingBar);
        shopRatingVotes = (TextView) view.findViewById(R.id.shopRatingVotes);
        shopRatingAverage = (TextView) view.findViewById(R.id.shopRatingAverage);

        LinearLayout shopRatingLayout = (LinearLayout) view.findViewById(R.id.shopRatingLayout);
        shopRatingLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The dialog is given the owner's id and the denomination, so it lists feedback
                // for the shop's owner.
                FeedbackShopListDialog feedbackdialog = FeedbackShopListDialog.newInstance();
                feedbackdialog.setArguments(getActivity(),salePoint.getOwner().getId() ,salePoint.getDenomination());
                feedbackdialog.show(getActivity().getFragmentManager(),"feedback_list_dialog");
            }
        });

        preferredImg = (ImageView) view.findViewById(R.id.preferredImg);
        preferredLyt =  (RelativeLayout) view.findViewById(R.id.preferredLyt);

        // Get userId from SharedPreferences Info containing logged user login details
        SharedPreferences sharedPref = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // Returns -1 when the key is missing, and that -1 is then sent as accountId.
        userId = sharedPref.getLong(".tUserId", -1);

        imageGPS = (ImageView) view.findViewById(R.id.imageGPS);
        imagePhone = (ImageView) view.findViewById(R.id.imagePhone);
        imageWeb = (ImageView) view.findViewById(R.id.imageWeb);
        salePointAddressText = (TextView) view.findViewById(R.id.salePointAddress);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The image fetcher is shared with the host activity, so the fragment does not build one
        // of its own.
        mImageFetcher = ((GenericActivity)getActivity()).getImageFetcher();
    }

    /**
     * Needs onCreateView to have run, because every view field is used here without a null check.
     */
    public void setInfo(final SalePoint salePoint) {
        this.salePoint = salePoint;
        isPreferred = salePoint.isPreferred();
        // The selected state of this image decides which preferred icon is shown.
        preferredImg.setSelected(isPreferred);

        // Add or remove preferred salepoints
        View.OnClickListener onClickPreferred = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This sends a request but does not change isPreferred. The icon and flag only
                // change through onActivityResult with result code SALE_POINT_LIKE, so until then repeated
                // taps keep sending the same add or remove.
                if (isLogged) {
                    // The request body holds only two fields, accountId and salePointId.
                    JSONObject toSend = new JSONObject();
                    try {
                        toSend.put("accountId", userId);
                        toSend.put("salePointId", salePoint.getId());
                        // The endpoint follows the current flag, and the URL is the server
                        // address, then the API version, then the path, all read from manifest
                        // metadata.
                        if (isPreferred) {
                            new AsyncSalePointRemoveLike(getActivity(), toSend).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
                                    PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/salepoints/preferred/remove");
                        }
                        else {
                            new AsyncSalePointAddLike(getActivity(), toSend).execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
                                    PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/salepoints/preferred/add");
                        }
                    } catch (JSONException jse) {
                        // If building the JSON fails, the error is logged and no request is sent.
                        Log.e(TAG, "Cannot create JSON object", jse);
                    }
                }
                else {
                    // A user who is not logged in gets a login prompt, and no request is sent.
                    LoginRequiredDialog loginRequiredDialog = LoginRequiredDialog.newInstance();
                    loginRequiredDialog.setArguments(getString(R.string.sale_point_preferred_login_required_msg));
                    loginRequiredDialog.show(getFragmentManager(), "login_required_dialog");
                }
            }
        };

        preferredLyt.setOnClickListener(onClickPreferred);

        // fetchLogoImg sets these same rating views from the owner it is given, so whichever call
        // runs last decides what is shown.
        shopRatingAverage.setText(String.valueOf(salePoint.getOwner().getFbackRatingAsShop()));
        shopRatingAverage.setVisibility(View.VISIBLE);
        shopRatingBar.setRating((float) salePoint.getOwner().getFbackRatingAsShop());
        shopRatingVotes.setText(getString(R.string.feedback_vote_total, salePoint.getOwner().getFbackVotesAsShop()));

        imageGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double latitude = salePoint.getAddressLat();
                double longitude = salePoint.getAddressLong();
                // For latitude 45.0, longitude 9.0 and the name "Shop" this gives
                // "geo:45.0,9.0?q=45.0,9.0(Shop%20-%20<address>)&z=23". The encoded text in brackets
                // becomes the marker label.
                String uriString = "geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + "(" + Uri.encode(salePoint.getName() + " - " + salePoint.getAddressAsString()) + ")&z=23";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uriString));
                // resolveActivity returns null when no installed app handles the intent; the toast
                // then takes the place of startActivity, which would otherwise throw
                // ActivityNotFoundException.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.common_intent_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });

        final String wwwSite = salePoint.getContactWwwSite();
        // The web icon is made visible only for a non-empty site; otherwise it keeps the
        // visibility set in the layout.
        if (wwwSite != null && !wwwSite.isEmpty()) {
            imageWeb.setVisibility(View.VISIBLE);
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
                        Toast.makeText(getActivity(), getString(R.string.common_intent_not_available), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        final String prefPhoneNo = salePoint.getPrefPhoneNo();
        if (prefPhoneNo != null && !prefPhoneNo.isEmpty()) {
            imagePhone.setVisibility(View.VISIBLE);
            imagePhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call directly instead of opening the dialer with the
                    // number filled in.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // Spaces are removed, so a number stored as "02 123 456" becomes
                    // "tel:02123456".
                    callIntent.setData(Uri.parse("tel:" + prefPhoneNo.replace(" ", "").trim()));
                    if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(callIntent);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.common_intent_not_available), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Only the district is upper-cased, using the device's default locale.
        salePointAddressText.setText(getString(R.string.promo_sale_point_address, salePoint.getAddrStreet(),
                salePoint.getAddrZipcode(), salePoint.getAddrCity(), salePoint.getAddrDistrict().toUpperCase(Locale.getDefault())));

        if(salePoint.getOwner()!=null) {
            fetchCoverImg(salePoint.getOwner());
        }

        // The literal text "null" counts as no description, so the description view then keeps its
        // layout visibility.
        String description = salePoint.getDescription().equals("null") ? "" : salePoint.getDescription();
        if (!TextUtils.isEmpty(description)) {
            txt_description.setVisibility(View.VISIBLE);
            txt_description.setText(description);
        }
    }

    /**
     * Needs salePoint to be set by setInfo and mImageFetcher to be set by onActivityCreated; the
     * logo loads only when both the logo name and cloudName are non-null.
     */
    public void fetchLogoImg(String cloudName, User owner) {
        shopRatingAverage.setText(String.valueOf(owner.getFbackRatingAsShop()));
        shopRatingAverage.setVisibility(View.VISIBLE);
        shopRatingBar.setRating((float) owner.getFbackRatingAsShop());
        shopRatingVotes.setText(getString(R.string.feedback_vote_total, owner.getFbackVotesAsShop()));

        if (logoImg != null) {
            // Fetch the temp logo
            if (salePoint.getLogoImg() != null && cloudName != null) {
                String url = ImageUtils.getUrl(getActivity(), salePoint.getLogoImg(), owner.getId(), cloudName, false, false);

                // The progress bar is passed with the image view so the fetcher can manage it
                // while the logo loads.
                mImageFetcher.loadImage(url, logoImg, progressBarLogoImg);
                mImageFetcher.flushCache();
            }
        }
    }

    public void fetchCoverImg(User owner) {
        // As with the description, the text "null" means there is no cover image, and
        // TextUtils.isEmpty then skips the whole block.
        String coverImgName = "null".equals(salePoint.getCoverImg()) ? null : salePoint.getCoverImg();
        if (!TextUtils.isEmpty(coverImgName)) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
            // cloudName is read from the same "userdetails" preferences that hold the user id;
            // when it is missing, the cover view stays hidden.
            String cloudName = sharedPref.getString("cloudName", null);

            if (coverImg != null) {
                // Fetch the cover image
                if (salePoint.getCoverImg() != null && cloudName != null) {
                    coverImg.setVisibility(View.VISIBLE);

                    // The URL is built from the image name, the owner's id and cloudName, and
                    // Picasso then loads it into coverImg asynchronously.
                    String url = ImageUtils.getUrl(getActivity(), salePoint.getCoverImg(), owner.getId(), cloudName, false, false);

                    Picasso.with(getActivity())
                            .load(url)
                            .into(coverImg);
                }
            }
        }
    }

    /**
     * Keeps the field, the icon and the SalePoint entity in step, so a later tap sends the
     * opposite request.
     */
    private void updatePreferredBtn(boolean isPreferred) {
        this.isPreferred = isPreferred;
        preferredImg.setSelected(this.isPreferred);
        salePoint.setPreferred(this.isPreferred);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The switch is on resultCode, not requestCode, and any result other than SALE_POINT_LIKE
        // is ignored.
        switch (resultCode) {
            case Constants.SALE_POINT_LIKE:
                // data must carry extras; getBoolean returns false when the "preferred" key is
                // missing, which shows the sale point as not preferred.
                updatePreferredBtn(data.getExtras().getBoolean("preferred"));
                break;
            default:
                break;
        }
    }
}
