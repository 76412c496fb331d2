/*
 * First step of the beacon flow. It looks up a detected iBeacon with the params given, and on an
 * OK reply starts AsyncFetchByBeaconIDSalePoint with the beacon's sale point id, the stored user
 * id and the beacon's message. The request URL comes from execute, and the token comes from
 * ".jwtAuth" in "userdetails". Errors are only logged.
 */
package it.telvelia.promox.customer.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the data of a detected iBeacon and then the details of its sale point,
 * which are used to notify the user.
 *
 */

public class AsyncFetchByIBeaconId extends AsyncTask<String, Void, JSONObject> {

	private final static String TAG = AsyncFetchByIBeaconId.class.getSimpleName();

	private Context context;
	private HttpParams params;

	public AsyncFetchByIBeaconId(Context context, HttpParams params) {

		this.context = context;
		this.params = params;
	}

	@Override
	protected JSONObject doInBackground(String... url) {

		JSONObject jsonResponseObject = null;

		try {

			String authToken = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString(".jwtAuth", null);
			String response = HttpUtils.doGet(url[0], params, authToken);

			jsonResponseObject = new JSONObject(response);

		} catch (Exception e) {

			// Cancelling skips onPostExecute, so no sale-point lookup starts.
			Log.e(TAG, e.getMessage() == null ? TAG + "Exception" : e.getMessage(), e);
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
				
				final JSONObject jsonObject = jsonResponseObject.getJSONObject("data");
				// getInt and getString throw when these keys are missing, and the catch only logs
				// it.
				Integer salePointId = jsonObject.getInt("salePointId");
				String iBeaconMessage = jsonObject.getString("iBeaconMessage");
				
				// When ".tUserId" has never been stored (AsyncAccessFacebook writes this key at
				// login), -1 goes out as the accountId.
				Long userId = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE).getLong(".tUserId", -1);
				HttpParams params = new HttpParams();
				params.put("id", salePointId);
				params.put("accountId", userId);
				
				// The sale-point task posts the notification from its own onPostExecute, so this
				// thread does not wait for it.
				new AsyncFetchByBeaconIDSalePoint(context, params, iBeaconMessage).execute(PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS")
						+ PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") + "/salepoints/getDetails"); 
								
			}	
			
		} catch (JSONException e) {
			
			Log.e(TAG, e.getMessage() == null ? TAG + "Exception" : e.getMessage(), e);
			this.cancel(true);
		}
	}
}
