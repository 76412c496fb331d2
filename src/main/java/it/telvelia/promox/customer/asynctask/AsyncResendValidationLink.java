/*
 * Posts an authenticated request to resend an account validation link and reports the outcome in a
 * dialog, without any progress overlay. doInBackground performs the POST and parses the reply. A
 * failure cancels the task, so onCancelled shows a connection-error toast. onPostExecute maps the
 * "status" field to one of four dialogs. Only the success dialog carries a listener, and its OK
 * button also finishes the calling activity.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;

import org.json.JSONObject;

public class AsyncResendValidationLink extends AsyncTask<String, Void, JSONObject> {
	
	private static final String TAG = AsyncResendValidationLink.class.getName();
	private HttpParams params;
	/**
	 * Kept as a field rather than a local so the OK listener, which is built before the dialog
	 * exists, can reach it when clicked. It is reassigned on each reply that shows a dialog.
	 */
	GenericInfoDialog infoDialog;
	private Context context;

	public AsyncResendValidationLink(Context context, HttpParams params) {
		this.context = context;
		this.params = params;
	}
	
	@Override
	protected JSONObject doInBackground(String... uri) {
		
		JSONObject jsonObject = null;
		
		try {
			// Runs off the UI thread. A context that is not a GenericActivity makes the cast
			// throw, and the catch below handles that like a network failure.
			jsonObject = new JSONObject(HttpUtils.doPost(uri[0], params, ((GenericActivity) context).getAuthToken()));
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Cancelling routes the framework to onCancelled instead of onPostExecute.
			cancel(true);
		}
        
        return jsonObject;
	}

	@Override
    protected void onPostExecute(JSONObject result) {
		
		if(result != null) {
			try {
				// Title and drawables are shared by every dialog here; only the message, fragment
				// tag and listener vary.
				String dialogTitle = context.getString(R.string.account_signup_title);
				String dialogMsg = null;
				int dialogTitleDrawable = R.drawable.dialog_title_bg_layout_account;
				int dialogOkBtnDrawable = R.drawable.btn_account_solid;
				// Built for every reply but passed only to the success dialog. By the time onClick
				// runs, infoDialog already holds that dialog.
				OnClickListener onClickOkListener = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Dismissed before the activity is finished. The cast assumes the context
						// is a GenericActivity.
						infoDialog.dismiss();
						 ((GenericActivity) context).finish();
					}
				};
				
				String status = result.getString("status");
				
				if(status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					dialogMsg = context.getString(R.string.account_send_validation_link_ok_msg);
					infoDialog = GenericInfoDialog.newInstance();
				    // This five-argument setArguments attaches the listener. The error branches
				    // use the four-argument form without one, so their OK button does not finish
				    // the activity.
				    infoDialog.setArguments(dialogTitle, dialogMsg, dialogTitleDrawable, R.drawable.btn_account_solid, onClickOkListener);
				    infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_validation_link_resend");
				}
				else if(status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_INVALID_ADDRESS.toString())) {
					dialogMsg = context.getString(R.string.error_reset_password_invalid_address);
					infoDialog = GenericInfoDialog.newInstance();
				    infoDialog.setArguments(dialogTitle, dialogMsg, dialogTitleDrawable, dialogOkBtnDrawable);
				    infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_error_email_invalid_address");
				}
				else if(status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_GREYLISTED_ADDRESS.toString()) || status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_RELAY_ACCESS_DENIED.toString())) {
					dialogMsg = context.getString(R.string.error_email_greylisted_address_or_relay_access_denied);
					infoDialog = GenericInfoDialog.newInstance();
				    infoDialog.setArguments(dialogTitle, dialogMsg, dialogTitleDrawable, dialogOkBtnDrawable);
				    infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_error_email_greylisted_address_or_relay_access_denied");
				}
				else if(status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_NOTIFICATION_FAILED.toString())) {
					dialogMsg = context.getString(R.string.error_email_notification_failed);
					infoDialog = GenericInfoDialog.newInstance();
				    infoDialog.setArguments(dialogTitle, dialogMsg, dialogTitleDrawable, dialogOkBtnDrawable);
				    infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_error_email_notification_failed");
				}
				else {
					// For an unrecognised status the user sees nothing and only the warning is
					// logged. A missing "details" key throws into the catch below.
					Log.w(TAG, "Status: " + status + ", Details: " + result.getString("details"));
				}
			}
			catch(Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Called by hand so that a malformed reply ends in the same toast as a network
				// failure.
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
