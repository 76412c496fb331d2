/*
 * Logs the user out with an authenticated POST. On an OK reply it clears the session on the device
 * and restarts the main screen. onPostExecute cancels all of the app's notifications, removes the
 * user keys from the "userdetails" shared preferences and the category entries kept through
 * ComplexPreferences, then starts PromoxMainActivity with the current launch extras and finishes
 * the host. A non-OK reply is only logged. Network and parse failures show the connection error
 * toast.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.ComplexPreferences;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;

import org.json.JSONObject;

public class AsyncLogout extends AsyncTask<String, Void, JSONObject> {
	
	private final static String TAG = AsyncLogout.class.getName();
	
	/**
	 * Must be a GenericActivity for the token cast, and an Activity for the restart and finish.
	 */
	private Context context;
	private HttpParams params;

	public AsyncLogout(Context context, HttpParams params) {
		this.context = context;
		this.params = params;
	}

	@Override
	protected JSONObject doInBackground(String... path) {
		JSONObject jsonResponseObject = null;
		try {
			jsonResponseObject = new JSONObject(HttpUtils.doPost(path[0], params, ((GenericActivity)this.context).getAuthToken()));
        } catch (Exception e) {
        	Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
		return jsonResponseObject;
	}

	@Override
    protected void onPostExecute(final JSONObject result) {
        if (result != null) {
        	try {
				String status = result.getString("status");
				if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        		notificationManager.cancelAll();
					SharedPreferences userDetails = this.context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		            SharedPreferences.Editor edit = userDetails.edit();
		            edit.remove(".tUserId").apply();
			        edit.remove(".facebookId").apply();
			        edit.remove(".email").apply();
		            edit.remove(".password").apply();
		            edit.remove(".name").apply();
		            edit.remove("advApproval").apply();		            
		            edit.remove(".notifyExp").apply();
		            edit.remove(".notifyIns").apply();
		            edit.remove(".range").apply();
		            edit.remove(".preferredCategory").apply();
		            edit.remove(".userPrefCategory").apply();
		            // These four removals have no apply of their own. The apply on
		            // ".searchCategory" below persists them, since the editor is shared.
		            edit.remove(".userLocation");
		            edit.remove(".userLat");
		            edit.remove(".userLng");
		            edit.remove(".userManualPosition");
		            edit.remove(".searchCategory").apply();
			        edit.remove(".searchRange").apply();
			        edit.remove(".notifyRange").apply();
			        edit.remove(".jwtAuth").apply();
		            
		            // A separate store backed by the same file name. Its removals take effect only
		            // on commit.
		            ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(this.context, "userdetails", Context.MODE_PRIVATE);
		            complexPreferences.remove(".preferredCategory");
		            complexPreferences.remove(".searchAccountCategory");
					complexPreferences.commit();
		            
	        		// The current launch extras are forwarded so the new PromoxMainActivity starts
	        		// with them.
	        		Intent activityIntent = new Intent(this.context, PromoxMainActivity.class);
	            	if (((Activity) this.context).getIntent().getExtras() != null) {
	            		activityIntent.putExtras(((Activity) this.context).getIntent().getExtras());
	            	}	
	            	           		            		
	            	this.context.startActivity(activityIntent);	
	            	
	            	((Activity) this.context).finish();
					// Runs after the restart has been started. A missing "data" key throws here
					// and shows the error toast, even though the session is already cleared.
					Log.i(TAG, "Status: "+status+", Details: "+result.getString("data"));
				} else {
					// A non-OK reply leaves the stored session intact, with no message to the
					// user. A missing "details" key instead shows the toast.
					Log.w(TAG, "Status: "+status+", Details: "+result.getString("details"));
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				onCancelled();
			}
        }
    }

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
	}
}
