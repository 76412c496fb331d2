/*
 * Registers a new user by posting the signup JSON on a background thread. Then, on the main
 * thread, it saves the email and shows a dialog matching the server's status. The context must be
 * a GenericActivity for the auth token and a SignupActivity for the result handler, finish and
 * several dialogs. On OK it also reports a location-tagged analytics event. Request or parse
 * failures end in onCancelled, which only toasts a connection error, since this task shows no
 * progress dialog.
 */
package it.telvelia.promox.customer.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.SignupActivity;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.dialog.RegistrationDialog;
import it.telvelia.promox.customer.service.GPSTracker;

import java.util.Map;

import org.json.JSONObject;

/**
 * Class which extends AsyncTask to provide a register request for
 * a new user (signup) as async operation 
 */
public class AsyncSignup extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = AsyncSignup.class.getName();
	private Context context;
	/**
	 * Assigned in each branch that uses GenericInfoDialog. The shared OK listener dismisses
	 * whichever instance is stored here at the moment it is clicked.
	 */
	private GenericInfoDialog infoDialog;
	/** Object to send to backend */
	private JSONObject toSend;
	
	public AsyncSignup(Context context, JSONObject toSend) {
		this.context = context;
		this.toSend = toSend;
	}

	@Override
	protected JSONObject doInBackground(String... args) {
		JSONObject result = null;
		try {
			// Any exception cancels the task, so AsyncTask calls onCancelled instead of
			// onPostExecute and the null result is never read as a reply.
			result = new JSONObject(HttpUtils.doPostJson(args[0], toSend, ((GenericActivity)context).getAuthToken()));
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			cancel(true);
		}
		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		// For any non-null result, SignupActivity's result handler is called with SIGNUP_FINISHED/SIGNUP_FINISHED before
		// the status is read, so it runs for error statuses too.
		if (result != null) {
			((SignupActivity)context).onActivityResult(Constants.SIGNUP_FINISHED, Constants.SIGNUP_FINISHED, null);
			try {
				String title = context.getString(R.string.account_signup_title);
				int titleBckgrnd = R.drawable.dialog_title_bg_layout_account;
				int okBtnDrawable = R.drawable.btn_account_solid;
				
				// Shared by the OK and duplicate-email dialogs: it closes the dialog and finishes
				// SignupActivity. The invalid-address and notification-failed dialogs are built
				// without it.
				View.OnClickListener okBtnListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						infoDialog.dismiss();
						((SignupActivity)context).finish();						
					}
				};
				
				// The email is read from the request, not the reply. A missing email key throws
				// before the status is read, lands in the catch and shows the connection toast.
				String email = toSend.getString("email");				
				// Always put email(username) in shared preferences
				SharedPreferences prefs = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
				prefs.edit().putString(".email", email).apply();
				
				String status = result.getString("status");
				if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					// Send Google Analytics event (signup) and its location
					GPSTracker gps = new GPSTracker(context);
					// Without a location fix no analytics event is sent, but the success dialog
					// still appears.
					if (gps.canGetLocation()) {
						// Send location
						HttpParams params = new HttpParams();
						params.put("lat", gps.getLatitude());
						params.put("lon", gps.getLongitude());
						// Send event
					    Map<String, String> trackerEvent = new HitBuilders.EventBuilder()
								.setCategory(GAScreenView.EVENT_UI_ACTION.toString())
								.setAction(GAScreenView.EVENT_BTN_PRESSED.toString())
								.setLabel(GAScreenView.EVENT_ACCOUNT_SIGNUP.toString())
								.build();
						new AsyncSendGAnalyticsLocation(params, trackerEvent).execute(
								PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") +
								PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION")	+
								"/utils/geoloc/point");
					}
					// Show ok message
					String message = context.getString(R.string.account_signup_ok_message);
					infoDialog = GenericInfoDialog.newInstance();
					infoDialog.setArguments(title,
											message,
											titleBckgrnd,
										    okBtnDrawable,
										    okBtnListener);
					infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_account_signup_ok_message");
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_DUPLICATION.toString())) {					
					// Output message
					String message = context.getString(R.string.error_email_duplication);
					infoDialog = GenericInfoDialog.newInstance();
					infoDialog.setArguments(title,
											message,
											titleBckgrnd,
										    okBtnDrawable,
										    okBtnListener);
					infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_error_email_duplication");					
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_INVALID_ADDRESS.toString())) {
					// Output message
					String message = context.getString(R.string.error_reset_password_invalid_address);
					infoDialog = GenericInfoDialog.newInstance();
					// This overload receives no listener, so okBtnListener and its finish of
					// SignupActivity are not attached to this dialog.
					infoDialog.setArguments(title,
											message,
											titleBckgrnd,
										    okBtnDrawable);
					infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_error_email_invalid_address");
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_GREYLISTED_ADDRESS.toString()) || 
						   status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_RELAY_ACCESS_DENIED.toString())) {
	    			// Create and show a custom dialog
					RegistrationDialog registrationDialog = RegistrationDialog.newInstance();			
					// Greylisted and relay-denied addresses share one RegistrationDialog, with the
					// email formatted into its message.
					registrationDialog.setArguments(context,
													context.getResources().getString(R.string.error_email_greylisted_address_or_relay_access_denied, email));
					registrationDialog.show(((SignupActivity)context).getFragmentManager(), "registration_dialog");
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_NOTIFICATION_FAILED.toString())) {
					// Output message
					String message = context.getString(R.string.error_email_notification_failed);
					infoDialog = GenericInfoDialog.newInstance();
					infoDialog.setArguments(title,
											message,
											titleBckgrnd,
										    okBtnDrawable);
					infoDialog.show(((Activity)context).getFragmentManager(), "info_dialog_error_email_notification_failed");
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_ACCOUNT_NOT_VALIDATED.toString())) {
	    			// Create and show a custom dialog
					RegistrationDialog registrationDialog = RegistrationDialog.newInstance();			
					// Uses the same RegistrationDialog and fragment tag as the greylisted case,
					// with a not-validated message formatted with the email.
					registrationDialog.setArguments(context,
													context.getResources().getString(R.string.error_account_not_validated, email));
					// A status matching no branch shows nothing and is not logged, even though the
					// email is already saved and the result handler has already run.
					registrationDialog.show(((SignupActivity)context).getFragmentManager(), "registration_dialog");		
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Called directly to reuse the connection-error toast for parse and UI failures.
				onCancelled();
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Only a toast happens here, because this task creates no progress dialog to dismiss,
		// unlike the like and lock tasks.
		super.onCancelled();
		// Notify connectivity error
		Toast.makeText(context,
					   R.string.error_generic_server_connection,
					   Toast.LENGTH_LONG).show();
	}

}
