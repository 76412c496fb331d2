/*
 * Downloads the full category list from the URL passed to execute, using the host
 * GenericActivity's auth token. On an OK reply, it stores the "data" array under ".categoryList"
 * in the "userdetails" complex preferences. A non-OK status is ignored without notice. A failed
 * request, or a reply that cannot be read, ends in the connection-error toast.
 */
package it.telvelia.promox.customer.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.ComplexPreferences;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFetchAllCategories  extends AsyncTask<String, Void, JSONObject>{

	private static final String TAG = AsyncFetchAllCategories.class.getName();
	private Context context;

	public AsyncFetchAllCategories(Context context) {
		this.context = context;

	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject jsonResponseObject = null;
			try {

				String response = HttpUtils.doGet(params[0], ((GenericActivity) context).getAuthToken());
								
							
				jsonResponseObject = new JSONObject(response);

			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Cancelling skips onPostExecute; the framework calls onCancelled instead, which
				// shows the toast.
				this.cancel(true);
			} 

		return jsonResponseObject;
	}


	@Override
	protected void onPostExecute(JSONObject jsonResponseObject) {
		try {

			//Check received data
			if (jsonResponseObject != null) {
				
				String status = jsonResponseObject.getString("status");
				if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					
					// Shares the "userdetails" store used at login, so the list sits beside the
					// user's own category keys.
					ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(context, "userdetails", Context.MODE_PRIVATE);
					complexPreferences.put(".categoryList", jsonResponseObject.getJSONArray("data"));
					complexPreferences.commit();
				}
			}
		} catch (JSONException je) {

			Log.e(TAG, je.getMessage(), je);
			onCancelled();
		} 

	}
	
	/**
	 * Shown for failures in doInBackground and for a reply that cannot be read.
	 */
	@Override
	protected void onCancelled() {
		
		super.onCancelled();
		
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
		
	}

}
