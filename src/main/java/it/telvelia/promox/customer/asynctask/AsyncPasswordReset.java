/*
 * Requests a password reset with a POST and shows the outcome in an info dialog. onPostExecute
 * maps each known status to a message string, and the account-state message embeds the web portal
 * URL from resources. Any exception while handling the reply, including an unknown status, ends in
 * the connection error toast instead of the dialog.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;

import org.json.JSONObject;

public class AsyncPasswordReset extends AsyncTask<String, Void, JSONObject> {

	/**
	 * Uses the runtime class name, so a subclass would log under its own name.
	 */
	private final String TAG = this.getClass().getName();
	
	private Context context;
	private HttpParams parameters;
	
	public AsyncPasswordReset(Context context, HttpParams params) {
		this.context = context;
		this.parameters = params;
	}

	@Override
	protected JSONObject doInBackground(String... path) {
		JSONObject jsonResponseObject = null;
		try {
			jsonResponseObject = new JSONObject(HttpUtils.doPost(path[0], parameters, ((GenericActivity)this.context).getAuthToken()));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			this.cancel(true);
		}		
		return jsonResponseObject;
	}
	
	@Override
    protected void onPostExecute(JSONObject jsonObj) {
		// onPostExecute runs only when doInBackground was not cancelled, so jsonObj is the parsed
		// reply.
		try {
			String message = null;
			String status = jsonObj.getString("status");
			// Enum valueOf needs an exact constant name. A status outside the enum throws
			// IllegalArgumentException and lands in the catch, which shows the error toast. The later
			// branches compare ignoring case instead.
			if (JSONResponse.valueOf(status) == JSONResponse.OK) {
				message = context.getString(R.string.account_password_reset_ok_msg);
			} else if (JSONResponse.valueOf(status) == JSONResponse.ERROR_CREDENTIALS_INVALID) {
				message = context.getString(R.string.error_reset_password_invalid_credential);
			} else if (JSONResponse.valueOf(status) == JSONResponse.ERROR_EMAIL_INVALID_ADDRESS) {
				message = context.getString(R.string.error_reset_password_invalid_address);
			} else if (JSONResponse.valueOf(status) == JSONResponse.ERROR_ACCOUNT_INVALID_STATE) {
				message = context.getString(R.string.error_reset_password_invalid_user_state, context.getString(R.string.app_web_portal_url));
			} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_GREYLISTED_ADDRESS.toString()) 
					|| status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_RELAY_ACCESS_DENIED.toString())) {
				message = context.getString(R.string.error_email_greylisted_address_or_relay_access_denied);
			} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_NOTIFICATION_FAILED.toString())) {
				message = context.getString(R.string.error_email_notification_failed);
			} else {
				// Reached for statuses in the enum that are not listed above. The dialog is still
				// shown, but with a null message. A missing "details" key throws instead.
				Log.w(TAG, "Status: "+status+", Details: "+jsonObj.getString("details"));
			} 
			GenericInfoDialog infoDialog = GenericInfoDialog.newInstance();
			infoDialog.setArguments(context.getString(R.string.account_password_reset_title), message, 
									R.drawable.dialog_title_bg_layout_account, R.drawable.btn_account_solid);
			// The host must be an Activity for this cast. Otherwise the catch shows the toast.
			infoDialog.show(((Activity) this.context).getFragmentManager(), "reset_password_response_dialog");
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			onCancelled();
		}
    }

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		// Runs after a cancel in doInBackground, and also when called directly from onPostExecute.
		super.onCancelled();
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
	}	
}
