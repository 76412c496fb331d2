/*
 * Fetches the Cloudinary cloud name from the server's /cloudinary/getCloudName endpoint and stores
 * it as "cloudName" in the "userdetails" preferences, the same key AsyncAccessFacebook writes at
 * login. The URL is built from manifest values, so any arguments passed to execute are not used. A
 * failed request cancels the task and shows the connection-error toast without storing anything.
 */
package it.telvelia.promox.customer.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpUtils;

import org.json.JSONObject;

public class AsyncFetchCloudinaryCloudName  extends AsyncTask<String, Void, String>{

	private static final String TAG = AsyncFetchCloudinaryCloudName.class.getName();
	private Context context;

	public AsyncFetchCloudinaryCloudName(Context context) {
		
		this.context = context;
	}

	@Override
	protected String doInBackground(String... params) {
		
		String retVal = null;
		try {

        	// make call to the WebService using HTTP GET method

        	String response = HttpUtils.doGet(PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS")
					+ PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") + "/cloudinary/getCloudName", ((GenericActivity) context).getAuthToken());
        	JSONObject jsonResponseObject = new JSONObject(response);
			// check received data
			String status = jsonResponseObject.getString("status");
			// A non-OK reply is only logged, and retVal stays null.
			if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					
				retVal = jsonResponseObject.getJSONObject("data").getString("cloud_name");
			} else {
					
				// do nothing into GUI but log the cause
				Log.e(getClass().getName(), "Status: " + status + ", Details: " + jsonResponseObject.getString("details"));
			}
		} catch (Exception e) {
			
			Log.e(TAG, e.getMessage(), e);
			this.cancel(true);
		} 
		
		return retVal;
	}

	@Override
	protected void onPostExecute(String result) {

		SharedPreferences userDetails = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		// A null result is stored too, and putString with null removes the key, so an earlier
		// cloud name is dropped.
		userDetails.edit().putString("cloudName", result).apply();
		Log.d(TAG, "Added Cloudinary cloud-name into user bundle preferences ["+result+"]");
	}
		
	@Override
	protected void onCancelled() {
		
		super.onCancelled();
		
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
		
	}
}
