/*
 * Looks up the city and district for a pair of coordinates through a server GET, then sends the
 * given analytics event as a screen-view hit tagged with them. It holds no context and sends no
 * auth token, so callers start it and ignore it. Any failure is only logged and never shown to the
 * user.
 */
package it.telvelia.promox.customer.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;

import java.util.Map;

import org.json.JSONObject;

public class AsyncSendGAnalyticsLocation extends AsyncTask<String, Void, JSONObject> {
	
	private static final String TAG = AsyncSendGAnalyticsLocation.class.getName();
	private HttpParams params;
	private Map<String, String> trackerEvent;
	
	public AsyncSendGAnalyticsLocation(HttpParams params, Map<String, String> trackerEvent) {
		this.params = params;
		this.trackerEvent = trackerEvent;
	}
	
	@Override
	protected JSONObject doInBackground(String... uri) {
		
		JSONObject jsonObject = null;
		
		try {
			// The null third argument means no auth token is sent with this request.
			jsonObject = new JSONObject(HttpUtils.doGet(uri[0], params, null));
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
        
        return jsonObject;
	}

	@Override
    protected void onPostExecute(JSONObject result) {
		
		try {
			// When the task was cancelled in doInBackground, the framework skips this method, so a
			// null result does not normally arrive here.
			String status = result.getString("status");
			if(status.equalsIgnoreCase(JSONResponse.OK.toString())) {
				JSONObject data = result.getJSONObject("data");
				String district = data.getString("district");
				String city = data.getString("city");
				
				Tracker tracker = AnalyticsTrackerApplication.tracker;
				// A screen name set on the shared tracker also applies to later hits sent through
				// it.
				tracker.setScreenName(GAScreenView.PROMO_DETAILS.toString());
				// setAll copies the caller's event fields into the hit. Custom dimensions 1 and 2
				// carry the city and the district.
				tracker.send(new HitBuilders.AppViewBuilder()
				    .setAll(trackerEvent)
				    .setCustomDimension(1, city)
				    .setCustomDimension(2, district)
				    .build());
			}
			else {
				Log.e(getClass().getName(), "Status: " + status + ", Details: " + result.getString("details"));
			}
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Errors here are only logged, and nothing is shown to the user.
			cancel(true);
		}
    }
}
