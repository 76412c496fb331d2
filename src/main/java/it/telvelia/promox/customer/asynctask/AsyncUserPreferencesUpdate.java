/*
 * Posts a JSON body to the URL given as the first execute argument, using the GenericActivity's
 * auth token. Then, on the UI thread, it copies the returned notification settings and category
 * list into storage named "userdetails". A failure in either step ends in onCancelled, which shows
 * a generic connection-error toast.
 */
package it.telvelia.promox.customer.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.ComplexPreferences;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpUtils;

import org.json.JSONObject;

public class AsyncUserPreferencesUpdate extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = AsyncUserPreferencesUpdate.class.getName();

	private Context context;
	private JSONObject toSend;
	
	
	public AsyncUserPreferencesUpdate(Context context, JSONObject toSend) {
		this.context = context;
		this.toSend = toSend;
	}


	@Override
	protected JSONObject doInBackground(String... args) {
		JSONObject result = null;
		try {
			// The context must be a GenericActivity, or the cast throws. That exception, a failed
			// request and an unparsable body all land in the catch below.
			result = new JSONObject(HttpUtils.doPostJson(args[0], toSend, ((GenericActivity) context).getAuthToken()));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the error
			// toast appears and the null result is never processed.
			cancel(true);
		}
		return result;
	}
	
	
	@Override
	protected void onPostExecute(JSONObject result) {
		SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(context, "userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		try {
			if (result != null) {
				String status = result.getString("status");
				
				if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					JSONObject data = result.getJSONObject("data");
					
					// Each value is applied on its own. A missing key in data makes its getter
					// throw, which reaches the catch and its error toast.
					editor.putBoolean(".notifyIns", data.getBoolean("notifyIns")).apply();
					editor.putLong(".notifyRange", data.getLong("notifyRange")).apply();
					
					complexPreferences.put(".searchAccountCategory", data.getJSONArray("categoryList"));
				} else {
					Log.w(TAG, "Status: " + status + ", Details: " + result.getString("details"));
				}
				
				complexPreferences.commit();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Called directly, not through cancel, to reuse the error toast for a reply that could
			// not be read.
			onCancelled();
		}
	}

	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
	}

}
