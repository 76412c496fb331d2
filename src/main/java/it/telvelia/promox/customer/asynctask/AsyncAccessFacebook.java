/*
 * Logs a customer in with a Facebook account. doInBackground posts the prepared JSON to the
 * server's /accounts/access/facebook endpoint, and onPostExecute reads the reply on the UI thread.
 * On an OK reply for account type 2, it writes the user, token and notification preferences into
 * the "userdetails" preferences, continues according to the hosting activity, and may start
 * further tasks for category preferences and location. Other statuses show error dialogs. The
 * context must be a GenericActivity, and failures in either phase end in the same connection-error
 * toast from onCancelled.
 */
package it.telvelia.promox.customer.asynctask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.LoginActivity;
import it.telvelia.promox.customer.MainActivity;
import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.SignupActivity;
import it.telvelia.promox.customer.custom.ComplexPreferences;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.dialog.RegistrationDialog;
import it.telvelia.promox.customer.entity.User;
import it.telvelia.promox.customer.service.GPSTracker;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access through Facebook account into server used by customers
 *
 */

public class AsyncAccessFacebook extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = AsyncAccessFacebook.class.getName();
	
	private Context context;
	/**
	 * The click listeners read this when they fire, not when they are created, so it must be
	 * assigned before the dialog is shown; each branch that uses them does so.
	 */
	private GenericInfoDialog infoDialog;
	/**
	 * Request body; its "email" and "facebookId" values are read again after the reply arrives.
	 */
	private JSONObject toSend;
	/**
	 * Set from the logged-in user before updateCategoryPreferences runs, which sends it as
	 * accountId.
	 */
	private Long userId;
	
	public AsyncAccessFacebook(Context context, JSONObject toSend) {
		this.context = context;
		this.toSend = toSend;
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject jsonResponseObject = null;

		// Make a call to the WebService using HTTP POST method
		try {

			// The URL is the manifest's server address plus the API version plus the path, and the
			// host activity's auth token goes with the request.
			String response = HttpUtils.doPostJson(
					PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS")
					+ PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION")
					+"/accounts/access/facebook", toSend, ((GenericActivity) context).getAuthToken());

			jsonResponseObject = new JSONObject(response);

		} catch (Exception e) {
			
			Log.e(TAG, e.getMessage(), e);
			// Cancelling makes the framework call onCancelled instead of onPostExecute, so the
			// user gets the toast and the null result is never handled.
			this.cancel(true);
		} 

		return jsonResponseObject;
	}

	/**
	 * A null response does nothing here. Exceptions thrown while handling the response are logged
	 * and shown through onCancelled, and preferences already applied stay written.
	 */
	@Override
	protected void onPostExecute(JSONObject jsonResponseObject) {

		// One editor serves the whole method, and each apply writes everything put on it so far.
		SharedPreferences userDetails = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = userDetails.edit();
		
		View.OnClickListener okBtnListener;
		String title, message; 
		
		try {
			
			if (jsonResponseObject != null) {

				String status = "";
				title = context.getString(R.string.account_signup_title);
				int titleBackground = R.drawable.dialog_title_bg_layout_account;
				int drawable = R.drawable.btn_account_solid;
				
				// Used only by the duplicate-email dialog: it closes the dialog and finishes the
				// host activity.
				okBtnListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						infoDialog.dismiss();
						((GenericActivity) context).finish();
					}
				};
				
				// Read before the status is checked, so a request without "email" throws into the
				// catch even when the reply is an error.
				String emailTo = toSend.getString("email");
				// A status matching none of the handled values falls through every branch and
				// shows nothing.
				status = jsonResponseObject.getString("status");
				if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {

					User tUser = new User();
					JSONObject jsonObject = jsonResponseObject.getJSONObject("data").getJSONObject("user");
					tUser.fromJSON(jsonObject);
					// Only account type 2 is logged in. Any other type stores nothing, not even
					// cloudName, and gets the error dialog in the else branch.
					if (tUser.getAccountType() == 2) {
						
						userId = tUser.getId();
						String authJwt = jsonResponseObject.getJSONObject("data").getString("jwt");
						// Ids of every category on the server, compared with the user's saved list
						// to find categories the user does not have yet.
						JSONArray allCategoryIdJSONArray = jsonResponseObject.getJSONObject("data").getJSONArray("allCategoryId");
						edit.putString("cloudName", jsonResponseObject.getJSONObject("data").getString("cloud_name")).apply();
						
						// Store values at the time of the login attempt.
						edit.putString(".email", emailTo).apply();
						edit.putLong(".tUserId", tUser.getId()).apply();
						edit.putString(".facebookId", toSend.getString("facebookId")).apply();
						
						if (tUser.getName() != null) {
							edit.putString(".name", tUser.getName().trim()).apply();
						}
						
						// This replaces the ".email" stored above with the server's trimmed value.
						// A null email throws here, and the catch shows the connection toast.
						edit.putString(".email", tUser.getEmail().trim()).apply();
						edit.putBoolean("advApproval", tUser.isAdvApproval()).apply();
						edit.putString(".jwtAuth", authJwt).apply();
						edit.putBoolean(".userNoPosition", false).apply();
						
						// The four notification values are stored only when the user object
						// carries preferences, and each key must be present or getBoolean/getLong
						// throws into the catch.
						if (!jsonObject.isNull("preferences")) {
							
							JSONObject jsonPreferences = jsonObject.getJSONObject("preferences");
							edit.putBoolean(".notifyExp", jsonPreferences.getBoolean("notifyExp")).apply();
							edit.putBoolean(".notifyIns", jsonPreferences.getBoolean("notifyIns")).apply();
							edit.putLong(".notifyRange", jsonPreferences.getLong("notifyRange")).apply();
							edit.putBoolean(".noRangeLimit", jsonPreferences.getBoolean("noRangeLimit")).apply();
							if (!jsonPreferences.isNull("categoryList")) {
								
								ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(context, "userdetails", Activity.MODE_PRIVATE);
								JSONArray userSearchCategoryJSONArray = jsonPreferences.getJSONArray("categoryList");
								
								// When categories were missing, the extended list goes only to the
								// server update request and nothing is saved locally here.
								// Otherwise the server's list is saved under both keys.
								if (!updateCategoryPreferences(allCategoryIdJSONArray, userSearchCategoryJSONArray)) {
									
									complexPreferences.put(".searchAccountCategory", userSearchCategoryJSONArray);
									complexPreferences.put(".userPrefCategory", userSearchCategoryJSONArray);
								}
								complexPreferences.commit();
							}
						}
								
						
						// What happens after login depends on the hosting activity. LoginActivity
						// and SignupActivity return result ACCESS_NEW to their caller and close.
						if (context instanceof MainActivity) {

							Intent promoxMainActivity = new Intent(((MainActivity) context).getBaseContext(), PromoxMainActivity.class);
							
							// The extras of the intent that launched MainActivity are carried
							// over, so they reach PromoxMainActivity along with the user.
							if (((Activity) context).getIntent().getExtras() != null) {
								
								promoxMainActivity.putExtras(((Activity) context).getIntent().getExtras());
							}
							promoxMainActivity.putExtra(".tUser", tUser);
							context.startActivity(promoxMainActivity);
						} else if (context instanceof LoginActivity) {
							
							((LoginActivity) context).setResult(Constants.ACCESS_NEW);
							((LoginActivity) context).finish();
						} else if (context instanceof SignupActivity) {

							((SignupActivity) context).setResult(Constants.ACCESS_NEW);
							((SignupActivity) context).finish();
						} else if (context instanceof PromoxMainActivity) {
							
							// The user is put into the activity's own intent first, then its
							// onActivityResult is called directly with ACCESS_FB as both the
							// request and the result code.
							Intent intent = ((PromoxMainActivity) context).getIntent();
							intent.putExtra(".tUser", tUser);
							((PromoxMainActivity) context).onActivityResult(Constants.ACCESS_FB, Constants.ACCESS_FB, null);
						}
						
						//send bean position
						GPSTracker gps = new GPSTracker((context));
						// Coordinates are sent only when GPSTracker can get a location, together
						// with an analytics signup event, to /utils/geoloc/point.
						if (gps.canGetLocation()) {

							HttpParams httpParams = new HttpParams();
							httpParams.put("lat", gps.getLatitude());
							httpParams.put("lon", gps.getLongitude());
							
							//to send EVENT:btn pressed [BTN: SIGNUP]
							Map<String, String> trackerEvent = new HitBuilders.EventBuilder()
								.setCategory(GAScreenView.EVENT_UI_ACTION.toString())
								.setAction(GAScreenView.EVENT_BTN_PRESSED.toString())
								.setLabel(GAScreenView.EVENT_ACCOUNT_SIGNUP.toString())
								.build();
								
							
							new AsyncSendGAnalyticsLocation(httpParams, trackerEvent).execute(PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS")
									+ PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") + "/utils/geoloc/point"); 
						}
						
					} else {
						
						message = context.getString(R.string.error_account_type_not_valide);
						// In LoginActivity it only closes the dialog; in MainActivity it also
						// opens LoginActivity; in any other host the click has no effect.
						View.OnClickListener okOnClickListener = new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								
								if (context instanceof LoginActivity) {
									
									infoDialog.dismiss();											
								} else if (context instanceof MainActivity) {
									
									Intent loginActivity = new Intent(((MainActivity) context).getBaseContext(), LoginActivity.class);
									context.startActivity(loginActivity);
									
									infoDialog.dismiss();
								}
							}
						};
						
						infoDialog = GenericInfoDialog.newInstance();
						infoDialog.setArguments(title, message, titleBackground, drawable, okOnClickListener);
						// Not cancelable, so the button is the only way to close it.
						infoDialog.setCancelable(false);
						infoDialog.show(((GenericActivity) context).getFragmentManager(), "no_shop_user_error_dialog");
					}
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_DUPLICATION.toString())) {

					// Uses the shared listener, so confirming also finishes the host activity.
					message = context.getString(R.string.error_email_duplication);
					infoDialog = GenericInfoDialog.newInstance();
					infoDialog.setArguments(title, message, titleBackground, drawable, okBtnListener);
					infoDialog.show(((Activity) context).getFragmentManager(), "info_dialog_error_email_duplication");
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_INVALID_ADDRESS.toString())) {

					message = context.getString(R.string.error_reset_password_invalid_address);
					infoDialog = GenericInfoDialog.newInstance();
					// This form passes no click listener.
					infoDialog.setArguments(title, message, titleBackground, drawable);
					infoDialog.show(((Activity) context).getFragmentManager(), "info_dialog_error_email_invalid_address");
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_GREYLISTED_ADDRESS.toString()) || status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_RELAY_ACCESS_DENIED.toString())) {

					Resources res = context.getResources();
					// The address the user tried is inserted into the message text.
					message = res.getString(R.string.error_email_greylisted_address_or_relay_access_denied, emailTo);

					RegistrationDialog registrationDialog = RegistrationDialog.newInstance();
					registrationDialog.setArguments(context, message);
					registrationDialog.show(((Activity) context).getFragmentManager(), "registration_dialog");
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_EMAIL_NOTIFICATION_FAILED.toString())) {

					message = context.getString(R.string.error_email_notification_failed);
					infoDialog = GenericInfoDialog.newInstance();
					infoDialog.setArguments(title, message, titleBackground, drawable);
					infoDialog.show(((Activity) context).getFragmentManager(), "info_dialog_error_email_notification_failed");
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_ACCOUNT_NOT_VALIDATED.toString())) {

					Resources res = context.getResources();
					message = res.getString(R.string.error_account_not_validated, emailTo);

					RegistrationDialog registrationDialog = RegistrationDialog.newInstance();
					registrationDialog.setArguments(context, message);
					registrationDialog.show(((Activity) context).getFragmentManager(), "registration_dialog");
				}
			}
		} catch (Exception e) {

			Log.e(TAG, e.getMessage(), e);
			// Calling onCancelled directly only reuses its toast; the task itself is not
			// cancelled.
			onCancelled();
		}
	}
	
	/**
	 * Appends each category id that is on the server but not in the user's list as a new entry
	 * marked preferred and notify. If any was added, it posts the extended list with userId to
	 * /accounts/preferences/update in a new AsyncUserPreferencesUpdate. For example, saved ids [3,
	 * 5] against all ids [3, 5, 7] append an entry for 7 and return true, while [3, 5, 7] against
	 * [3, 5] adds nothing and returns false. The user's array is changed in place, and a
	 * non-numeric id throws NumberFormatException into the caller's catch.
	 */
	@SuppressLint("NewApi")
	private boolean updateCategoryPreferences(JSONArray allCategoryIdJSONArray, JSONArray userSearchCategoryJSONArray) throws JSONException {
		
		boolean isToUpdate = false;
		ArrayList<Long> userCategoryId = new ArrayList<Long>();
		
		for (int i = 0; i < userSearchCategoryJSONArray.length(); i++) {
			
			userCategoryId.add(userSearchCategoryJSONArray.getJSONObject(i).getLong("categoryId"));
		}
		
		for (int i = 0; i < allCategoryIdJSONArray.length(); i++) {

			// Going through toString lets both numeric values and numeric strings parse.
			Long categoryId = Long.valueOf(allCategoryIdJSONArray.get(i).toString());
			
			// ArrayList.contains compares Long values with equals, so equal ids match even as
			// separate objects.
			if (!userCategoryId.contains(categoryId)) {
				
				JSONObject newCategory = new JSONObject();
				newCategory.put("categoryId", categoryId);
				newCategory.put("category", null);
				newCategory.put("preferred", true);
				newCategory.put("notify", true);
				userSearchCategoryJSONArray.put(newCategory);
				
				isToUpdate = true;
			}
		}
		
		if (isToUpdate) {
			
			// A new request body that shadows the toSend field within this block.
			JSONObject toSend = new JSONObject();
			toSend.put("accountId", userId);
			
			JSONObject preferences = new JSONObject();
			preferences.put("categoryList", userSearchCategoryJSONArray);
			toSend.put("preferences", preferences);
			
			new AsyncUserPreferencesUpdate(context, toSend).execute(PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS")
								+ PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") + "/accounts/preferences/update");
		}
		
		return isToUpdate;
	}

		
	/**
	 * Runs when doInBackground cancelled the task, and from onPostExecute's catch.
	 */
	@Override
	protected void onCancelled() {
		
		super.onCancelled();
		
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
		
	}
}
