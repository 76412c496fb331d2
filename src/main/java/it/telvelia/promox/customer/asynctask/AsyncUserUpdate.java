/*
 * Posts a JSON body to the URL passed as the first execute argument, with the GenericActivity's
 * auth token. When the reply's status matches JSONResponse.OK, it rebuilds a User from the reply's
 * data, stores only that user's advApproval flag in the "userdetails" preferences and confirms
 * with a toast. Failures end in onCancelled's generic connection-error toast.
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
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.entity.User;

import org.json.JSONObject;

public class AsyncUserUpdate extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = AsyncUserUpdate.class.getName();

	private Context context;
	private JSONObject toSend;
	
	
	public AsyncUserUpdate(Context context, JSONObject toSend) {
		this.context = context;
		this.toSend = toSend;
	}


	@Override
	protected JSONObject doInBackground(String... args) {
		JSONObject result = null;
		try {
			// A failed cast of context, a failed request or a failed parse is caught and cancels
			// the task, so onCancelled shows the error and onPostExecute does not run.
			result = new JSONObject(HttpUtils.doPostJson(args[0], toSend, ((GenericActivity) context).getAuthToken()));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
		return result;
	}
	
	
	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			try {
				SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				
				String status = result.getString("status");
				
				// Any other status is dropped silently, with no toast and no log entry.
				if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					JSONObject data = result.getJSONObject("data");
					User user = new User();
					user.fromJSON(data);
					
					editor.putBoolean("advApproval", user.isAdvApproval()).apply();
					Toast.makeText(context, R.string.account_pref_saved_ok, Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Called directly, not through cancel, just to reuse the error toast.
				onCancelled();
			}
		} 
	}
	

	@Override
	protected void onCancelled() {
		super.onCancelled();
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
	}
	
}
