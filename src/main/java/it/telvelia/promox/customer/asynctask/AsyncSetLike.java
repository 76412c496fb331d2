/*
 * Sends a like for a promotion to the backend as a JSON POST on a background thread, with a
 * transparent progress dialog shown until the reply arrives. The URL is the first argument given
 * to execute, and the body is the JSON object passed to the constructor. The context must be a
 * GenericActivity so its auth token can be read. On an OK status inside PromoListDetailsActivity
 * it reports a location-tagged analytics event, finishes that activity with STOP and shows a
 * confirmation toast. Request or parse failures end in onCancelled, which dismisses the dialog and
 * toasts a connection error.
 */
package it.telvelia.promox.customer.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.PromoListDetailsActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.TransparentProgressDialog;
import it.telvelia.promox.customer.service.GPSTracker;

import java.util.Map;

import org.json.JSONObject;

/**
 * Class which extends AsyncTask to provide a setLike request for
 * promotions as async operation
 */
public class AsyncSetLike extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = AsyncSetLike.class.getName();
	private Context context;
	private TransparentProgressDialog transparentProgressDialog;
	/** Object to send to backend */
	private JSONObject toSend;

	public AsyncSetLike(Context context, JSONObject toSend) {
		this.context = context;
		this.toSend = toSend;
	}

	@Override
	protected void onPreExecute() {
		// Created on the UI thread before doInBackground runs; onPostExecute and onCancelled both
		// dismiss this same instance, so it must exist before either of them runs.
		transparentProgressDialog = new TransparentProgressDialog(context);
		transparentProgressDialog.show();
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		JSONObject result = null;
		try {
			// A failed request, a body that is not JSON, or a context that is not a
			// GenericActivity all land in the catch. cancel(true) makes AsyncTask call onCancelled
			// instead of onPostExecute, so the null result is never handled as a reply.
			result = new JSONObject(HttpUtils.doPostJson(args[0], toSend, ((GenericActivity)context).getAuthToken()));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			if (transparentProgressDialog.isShowing()) {
				transparentProgressDialog.dismiss();
			}
			try {
				String status = result.getString("status");
				// The status is matched case-insensitively against the enum's string form. Any
				// other status is only logged, and the user gets no message beyond the closed
				// spinner.
				if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					// Log server status
					Log.i(TAG, "Status: " + status + ", Details: " + result.getString("details"));
					if (context instanceof PromoListDetailsActivity) {
						// Send Google Analytics event (set Like pressed) and its location
						GPSTracker gps = new GPSTracker(context);
						// Without a location fix the analytics event is skipped, but the activity
						// is still finished with STOP and the confirmation toast is still shown.
						if (gps.canGetLocation()) {
							// Send location
							HttpParams params = new HttpParams();
							params.put("lat", gps.getLatitude());
							params.put("lon", gps.getLongitude());
							// Send event
						    Map<String, String> trackerEvent = new HitBuilders.EventBuilder()
									.setCategory(GAScreenView.EVENT_UI_ACTION.toString())
									.setAction(GAScreenView.EVENT_BTN_PRESSED.toString())
									.setLabel(GAScreenView.EVENT_PROMO_LIKE.toString())
									.build();
							// The location and event go out in a separate task to the server
							// address plus API version metadata plus /utils/geoloc/point, so this
							// task does not wait for it.
							new AsyncSendGAnalyticsLocation(params, trackerEvent).execute(
									PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") +
									PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION")	+
									"/utils/geoloc/point");
						}
						// Perform common operations and close current activity
						((PromoListDetailsActivity)context).setResult(Constants.STOP);
						((PromoListDetailsActivity)context).finish();
						// Notify operation status
						Toast.makeText(context,
									   context.getResources().getString(R.string.promo_like_confirm_toast),
									   Toast.LENGTH_SHORT).show();
					}
				} else {
					Log.w(TAG, "Status: " + status + ", Details: " + result.getString("details"));
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				onCancelled();
			}
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		transparentProgressDialog.dismiss();
		// Notify connectivity error
		Toast.makeText(context,
					   R.string.error_generic_server_connection,
					   Toast.LENGTH_LONG).show();
	}

}
