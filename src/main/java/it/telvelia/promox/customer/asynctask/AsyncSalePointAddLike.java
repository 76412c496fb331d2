/*
 * Marks a sale point as preferred by POSTing a JSON body with the user's auth token, then tells
 * the screen that started it. onPreExecute shows a progress overlay, doInBackground sends the
 * request, and onPostExecute checks the "status" field. On success it starts a separate
 * location-analytics task when GPS allows it, hands an Intent with "preferred" set to true
 * straight to the hosting activity's onActivityResult, and shows a toast. A network or parse
 * failure cancels the task, and onCancelled removes the overlay and shows a connection-error
 * toast.
 */
package it.telvelia.promox.customer.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.HistoryLockListDetailsActivity;
import it.telvelia.promox.customer.LockListDetailsActivity;
import it.telvelia.promox.customer.PromoListDetailsActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.ShowFragmentActivity;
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

public class AsyncSalePointAddLike extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = AsyncSalePointAddLike.class.getName();
	private Context context;
	private TransparentProgressDialog transparentProgressDialog;
	/**
	 * Posted unchanged as the request body by doInBackground.
	 */
	private JSONObject toSend;
	
	public AsyncSalePointAddLike(Context context, JSONObject toSend) {
		this.context = context;
		this.toSend = toSend;
	}
    
    @Override
    protected void onPreExecute() {
    	// Must exist before the reply arrives, because onPostExecute and onCancelled dereference
    	// it.
    	transparentProgressDialog = new TransparentProgressDialog(context);
    	transparentProgressDialog.show();
    }
    
	@Override
	protected JSONObject doInBackground(String... uri) {
 
		JSONObject jsonObject = null;
 
		try {
			// doPostJson sends toSend as a JSON body. A context that is not a GenericActivity
			// makes the cast throw, which is caught below.
			jsonObject = new JSONObject(HttpUtils.doPostJson(uri[0], toSend, ((GenericActivity) context).getAuthToken()));
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Cancelling makes the framework call onCancelled instead of onPostExecute.
			cancel(true);
		}
        
        return jsonObject;
	}

	@Override
    protected void onPostExecute(JSONObject result) {
		
		if(result != null) {
			
			if(transparentProgressDialog.isShowing()) {
				transparentProgressDialog.dismiss();
			}
			
			try {
				String status = result.getString("status");
				
				if(status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					// "details" is read even on success. A reply without it throws here, so the
					// callback and toast below are skipped and the connection-error toast is shown
					// instead.
					Log.i(TAG, "Status: " + status + ", Details: " + result.getString("details"));
					
					// Location tracking is optional: when canGetLocation is false, no analytics
					// are sent and the flow continues.
					GPSTracker gps = new GPSTracker(context);
					if(gps.canGetLocation()) {
						// lat and lon become the query parameters of the GET that
						// AsyncSendGAnalyticsLocation performs.
						HttpParams params = new HttpParams();
						params.put("lat", gps.getLatitude());
						params.put("lon", gps.getLongitude());
						
						// Category, action and label are later merged into the screen-view hit
						// that the follow-up task sends once the server resolves city and
						// district.
						Map<String, String> trackerEvent = new HitBuilders.EventBuilder()
														 .setCategory(GAScreenView.EVENT_UI_ACTION.toString())
														 .setAction(GAScreenView.EVENT_BTN_PRESSED.toString())
														 .setLabel(GAScreenView.EVENT_SALE_POINT_LIKE.toString())
														 .build();
						
						// Runs on its own; its outcome never affects this task. The URL joins the
						// two manifest values and the path with no separator added between them.
						new AsyncSendGAnalyticsLocation(params, trackerEvent)
						.execute(PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") + "/utils/geoloc/point");
					}
					
					/*
					 * send the result back to the calling activity
					 */
					Intent data = new Intent();
					// The boolean is what tells this result apart from the remove task's, which
					// sends the same codes with false.
					data.putExtra("preferred", true);
					// The checks run in order, so only the first matching type gets the call.
					// Contexts of other types get only the toast.
					if(context instanceof PromoListDetailsActivity) {
						PromoListDetailsActivity detailActivity = (PromoListDetailsActivity) context;
						// onActivityResult is called directly with SALE_POINT_LIKE as both request and result
						// code. No activity round trip is involved. Contexts not listed here get
						// only the toast.
						detailActivity.onActivityResult(Constants.SALE_POINT_LIKE, Constants.SALE_POINT_LIKE, data);
					}
					else if(context instanceof LockListDetailsActivity) {
						LockListDetailsActivity detailActivity = (LockListDetailsActivity) context;
						detailActivity.onActivityResult(Constants.SALE_POINT_LIKE, Constants.SALE_POINT_LIKE, data);
					}
					else if(context instanceof HistoryLockListDetailsActivity) {
						HistoryLockListDetailsActivity detailActivity = (HistoryLockListDetailsActivity) context;
						detailActivity.onActivityResult(Constants.SALE_POINT_LIKE, Constants.SALE_POINT_LIKE, data);
					}
					else if(context instanceof ShowFragmentActivity) {
						ShowFragmentActivity detailActivity = (ShowFragmentActivity) context;
						detailActivity.onActivityResult(Constants.SALE_POINT_LIKE, Constants.SALE_POINT_LIKE, data);
					}
					
					Toast.makeText(context,  context.getResources().getString(R.string.sale_point_preferred_confirm_toast), Toast.LENGTH_SHORT).show();
				}
				else {
					// For a non-OK status only a warning is logged, and the user just sees the
					// overlay disappear.
					Log.w(TAG, "Status: " + status + ", Details: " + result.getString("details"));
				}
			}
			catch(Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// A malformed reply ends in the same toast as a network failure.
				onCancelled();
			}
		}
    }
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// No isShowing check here, so this also runs after the overlay has been dismissed above.
		transparentProgressDialog.dismiss();
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
	}
}
