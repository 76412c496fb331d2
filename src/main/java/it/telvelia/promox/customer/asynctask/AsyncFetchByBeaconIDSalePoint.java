/*
 * Fetches a sale point's details using the id and account id passed in params, then posts a
 * notification carrying the beacon message when the sale point qualifies. doInBackground sends a
 * GET to the URL given to execute, authorised by the ".jwtAuth" token from the "userdetails"
 * preferences. onPostExecute parses the reply and hands the sale point to sendNotification.
 * Failures are only logged, and the user sees nothing. The fields are protected, so subclasses can
 * reuse them.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.ShowFragmentActivity;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.entity.SalePoint;
import it.telvelia.promox.customer.service.GcmIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFetchByBeaconIDSalePoint extends AsyncTask<String, Void, JSONObject> {

	protected final static String TAG = AsyncFetchByBeaconIDSalePoint.class.getSimpleName();
	
	protected Context context;
	protected HttpParams params;
	/**
	 * Text shown as the body of the notification.
	 */
	protected String iBeaconMessage;	

	public AsyncFetchByBeaconIDSalePoint(Context context, HttpParams params, String iBeaconMessage) {

		this.context = context;
		this.params = params;
		this.iBeaconMessage = iBeaconMessage;
	}

	@Override
	protected JSONObject doInBackground(String... url) {

		JSONObject jsonResponseObject = null;

		try {

			// The token is read from preferences instead of an activity, so this task needs only a
			// plain Context.
			String authToken = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString(".jwtAuth", null);
			String response = HttpUtils.doGet(url[0], params, authToken);

			jsonResponseObject = new JSONObject(response);

		} catch (Exception e) {

			errMsg(e);
			this.cancel(true);
		}

		return jsonResponseObject;
	}

	@Override
	protected void onPostExecute(JSONObject jsonResponseObject) {
		
		try {
			
			String status = jsonResponseObject.getString("status");
			//Check received data
			if (!status.equalsIgnoreCase(JSONResponse.OK.toString())) {
				
				Log.e(TAG, "Status: " + status + ", Details: " + jsonResponseObject.getString("details"));
			} else {
				
				SalePoint salePoint = new SalePoint();
				salePoint.fromJSON(jsonResponseObject.getJSONObject("data"));
				
				// A sale point with status -1 is never notified.
				if (salePoint.getStatus() != -1) {
					sendNotification(salePoint);
				}
			}	
			
		} catch (JSONException je) {
			
			errMsg(je);
			this.cancel(true);
		}
	}

	protected void errMsg(Exception p_e) {
		
		// Logs a fixed fallback text when the exception's message is null or empty.
		Log.e(TAG, TextUtils.isEmpty(p_e.getLocalizedMessage()) ? TAG + "Exception" : p_e.getMessage());
	}

	/**
	* Put the message into a notification and post it.
	*/
	protected void sendNotification(SalePoint p_salePoint) {
		
		// only sale points with profile 1 or 2 are notified
		if (p_salePoint.getProfile() >=1 && p_salePoint.getProfile() <=2) {

			// Whether the profile is 1 or 2, the notification opens the premium promotion list and
			// marks the beacon type as 2.
			ShowFragmentActivity.FragmentType fragmentType = ShowFragmentActivity.FragmentType.SALE_POINT_PREMIUM_PROMO_LIST;
			
			int profileValue = 2;
			// NEW_TASK with CLEAR_TASK starts ShowFragmentActivity in a fresh task, clearing any
			// existing task of the app.
			Intent backIntent = new Intent(context, ShowFragmentActivity.class)
				.putExtra(".salePoint", p_salePoint)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
				.putExtra("fragmentTag", fragmentType)
				.putExtra(".notificationBeaconType", profileValue);
		
		
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// The sale point's id is the request code, so each sale point keeps its own pending intent
		// and FLAG_UPDATE_CURRENT only refreshes the extras of the same sale point.
		PendingIntent contentIntent = TaskStackBuilder.create(context).addNextIntent(backIntent).getPendingIntent(p_salePoint.getId().intValue(), PendingIntent.FLAG_UPDATE_CURRENT);
								
		// Auto-cancel removes the notification once the user taps it.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setContentTitle(context.getString(R.string.app_name))
			.setContentText(iBeaconMessage)
			.setSmallIcon(R.drawable.ic_stat_gcm)
			.setAutoCancel(true)
			.setContentIntent(contentIntent);
	
	// The static counter is incremented first, so each notification gets a new id and none
	// replaces an earlier one.
	mNotificationManager.notify(++GcmIntentService.NOTIFY_ID, mBuilder.build()); 
		}
	}
}
