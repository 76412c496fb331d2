/*
 * Logs a user in with an authenticated POST and acts on the reply status on the UI thread. An OK
 * reply for an account of type 2 stores the user, token, cloud name and notification preferences
 * in the "userdetails" shared preferences. It then merges any categories the user lacks through
 * updateCategoryPreferences and navigates according to the host activity. Other account types,
 * invalid credentials and unvalidated accounts each get their own dialog, or on LoginActivity a
 * focus on the credentials error. Network, parse and data errors end in the connection error
 * toast.
 */
package it.telvelia.promox.customer.asynctask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import it.telvelia.promox.customer.GenericActivity;
import it.telvelia.promox.customer.LoginActivity;
import it.telvelia.promox.customer.MainActivity;
import it.telvelia.promox.customer.PromoxMainActivity;
import it.telvelia.promox.customer.R;
import it.telvelia.promox.customer.custom.ComplexPreferences;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.JSONResponse;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.dialog.RegistrationDialog;
import it.telvelia.promox.customer.entity.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncLogin extends AsyncTask<String, Void, JSONObject> {
	
	private final static String TAG = AsyncLogin.class.getName();
	
	/**
	 * Must be a GenericActivity for the token cast. LoginActivity and MainActivity each get their
	 * own handling after the reply.
	 */
	private final Context context;

	private final HttpParams params;
	/**
	 * Kept as a field so the OK listener, which is built before the dialog exists, can dismiss it
	 * once it is shown.
	 */
	private GenericInfoDialog errorDlg;

	/**
	 * Set in onPostExecute before updateCategoryPreferences runs, which sends it as "accountId".
	 */
	private Long userId;
	
	public AsyncLogin(Context context, HttpParams params) {
		super();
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

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(JSONObject result) {
		// One editor is shared by every put below. Each apply persists all edits pending on it so
		// far.
		SharedPreferences userDetails = this.context.getSharedPreferences("userdetails", Context.MODE_PRIVATE); 
		SharedPreferences.Editor edit = userDetails.edit();
		String title = this.context.getString(R.string.menu_account_title);
		if (result != null) {
			try {
				// Statuses other than the three handled below are ignored, with no feedback to the
				// user.
				String status = result.getString("status");
				if (status.equalsIgnoreCase(JSONResponse.OK.toString())) {
					User user = new User();
					JSONObject userObject = result.getJSONObject("data").getJSONObject("user");
					user.fromJSON(userObject);
					
					// Only account type 2 is admitted. Any other type gets a refusal dialog, and
					// nothing from the reply is stored.
					if(user.getAccountType()==2) {
						userId = user.getId();
						String authJwt = result.getJSONObject("data").getString("jwt");
						JSONArray allCategoryIdJSONArray = result.getJSONObject("data").getJSONArray("allCategoryId");
						edit.putString("cloudName", result.getJSONObject("data").getString("cloud_name")).apply();
						
						// The reply carries no password, so the one already stored is written back
						// trimmed. If none is stored, it becomes "".
						String password = userDetails.getString(".password", "");
						edit.putLong(".tUserId", userId).apply();
						
						if (user.getName() != null) {
							edit.putString(".name", user.getName().trim()).apply();
						}
						// Unlike the name, the email is not null-checked. A null email makes trim
						// throw, and the catch shows the connection error toast.
						edit.putString(".email", user.getEmail().trim()).apply();
						edit.putString(".password", password.trim()).apply();
						
						edit.putBoolean("advApproval", user.isAdvApproval()).apply();
						
						edit.putString(".jwtAuth", authJwt).apply();
						edit.putBoolean(".userNoPosition", false).apply();
						
						// An absent or null "preferences" leaves the previously stored
						// notification and category values untouched.
						if (!userObject.isNull("preferences")) {
							JSONObject preferences = userObject.getJSONObject("preferences");
							edit.putBoolean(".notifyExp", preferences.getBoolean("notifyExp")).apply();
							edit.putBoolean(".notifyIns", preferences.getBoolean("notifyIns")).apply();
							edit.putLong(".notifyRange", preferences.getLong("notifyRange")).apply();
							edit.putBoolean(".noRangeLimit", preferences.getBoolean("noRangeLimit")).apply();
							if(!preferences.isNull("categoryList")) {
								ComplexPreferences complexPreferences = ComplexPreferences.getComplexPreferences(this.context, "userdetails", Context.MODE_PRIVATE);
								JSONArray userSearchCategoryJSONArray = preferences.getJSONArray("categoryList");
								// If the user lacks any categories, the merged array is sent to
								// the server and the two local keys are not written here.
								// Otherwise the server's list is stored under both keys. Example:
								// all ids [1,2,3] and user [1,3] gives 2 appended, an update sent,
								// and the local keys skipped. The commit runs in both cases.
								boolean isToUpdateCategories = updateCategoryPreferences(allCategoryIdJSONArray, userSearchCategoryJSONArray);
								if(!isToUpdateCategories) {
									complexPreferences.put(".searchAccountCategory", userSearchCategoryJSONArray);
									complexPreferences.put(".userPrefCategory", userSearchCategoryJSONArray);
								}
								complexPreferences.commit();
							}
						}
						
						// LoginActivity returns result ACCESS_NEW and closes. MainActivity opens
						// PromoxMainActivity with its launch extras plus the user. Any other host
						// gets the stored data but no navigation.
						if (this.context instanceof LoginActivity) {
							((LoginActivity)this.context).setResult(Constants.ACCESS_NEW);
							((LoginActivity)this.context).finish();
						} else if (this.context instanceof MainActivity) {
	        				Intent activityIntent = new Intent(((MainActivity)this.context).getBaseContext(), PromoxMainActivity.class);
			            	if (((Activity) this.context).getIntent().getExtras() != null) {
			            		activityIntent.putExtras(((Activity) this.context).getIntent().getExtras());
			            	}
			            	
	                    	// putExtra only accepts a Parcelable or Serializable value, so User
	                    	// must be one of these.
	                    	activityIntent.putExtra(".tUser", user);				            		
			                context.startActivity(activityIntent);
						}
					} else {
						// The dialog cannot be cancelled, so only its button closes it. On
						// LoginActivity it just dismisses. On MainActivity it opens LoginActivity
						// first. On any other host the button leaves the dialog open.
						String errorMsg = this.context.getString(R.string.error_account_type_not_valide);
			        	View.OnClickListener okOnClickListener = new View.OnClickListener() {			  
			        		@Override
			        		public void onClick(View v) {
			        			if (AsyncLogin.this.context instanceof LoginActivity) {
			        				errorDlg.dismiss();
			        			} else if (AsyncLogin.this.context instanceof MainActivity) {
			        				Intent activityIntent = new Intent(((MainActivity)AsyncLogin.this.context).getBaseContext(), LoginActivity.class);
					                context.startActivity(activityIntent);
					                errorDlg.dismiss();
			        			}			        			
			        		}
			        	};
			        	
			            this.errorDlg = GenericInfoDialog.newInstance();
			            this.errorDlg.setArguments(title, errorMsg, R.drawable.dialog_title_bg_layout_account, R.drawable.btn_account_solid, okOnClickListener);
			            this.errorDlg.setCancelable(false);
			            this.errorDlg.show(((GenericActivity)this.context).getFragmentManager(), "no_shop_user_error_dialog");	
					}
					
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_CREDENTIALS_INVALID.toString())) {				
					// LoginActivity marks its own credential fields. MainActivity gets a blocking
					// dialog whose button finishes it and opens LoginActivity.
					if (this.context instanceof LoginActivity) {
						((LoginActivity)this.context).focusCredentialsInvalidError();
					} else if (this.context instanceof MainActivity) {
						String errorMsg = this.context.getString(R.string.error_account_not_found);
						View.OnClickListener okOnClickListener = new View.OnClickListener() {						
	        				@Override
	        				public void onClick(View v) {
	        					((MainActivity) AsyncLogin.this.context).finish();
	        					Intent intent = new Intent(AsyncLogin.this.context, LoginActivity.class);
	        					AsyncLogin.this.context.startActivity(intent);
	        				}
	        			};
	        			
						// This local variable shadows the field. The listener finishes the
						// activity rather than dismissing the dialog.
						GenericInfoDialog errorDlg = GenericInfoDialog.newInstance();
			            errorDlg.setArguments(title, errorMsg, R.drawable.dialog_title_bg_layout_account, R.drawable.btn_account_solid, okOnClickListener);
			            errorDlg.setCancelable(false);
			            errorDlg.show(((MainActivity)this.context).getFragmentManager(), "account_not_validated_dialog");
					}
				} else if (status.equalsIgnoreCase(JSONResponse.ERROR_ACCOUNT_NOT_VALIDATED.toString())) {
					// The email shown is the one stored by an earlier session, not one from this
					// reply. It is "" if none is stored.
					String email = userDetails.getString(".email", "");
					RegistrationDialog  registrationDialog = RegistrationDialog.newInstance();
					registrationDialog.setArguments(this.context, this.context.getResources().getString(R.string.error_account_not_validated, email));
					registrationDialog.setCancelable(false);
					registrationDialog.show(((Activity) this.context).getFragmentManager(), "registration_dialog");					
				} 
				
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Edits applied before the exception stay stored. This direct call only shows the
				// toast.
				onCancelled();
			}
		}
	}
	
	/**
	 * Appends to the user's category array, in place, one entry for each id in
	 * allCategoryIdJSONArray that the user lacks, marked preferred and notified. If any were
	 * added, it posts the merged list through AsyncUserPreferencesUpdate to the preferences URL
	 * built from manifest metadata. Returns whether that update was sent.
	 */
	@SuppressLint("NewApi")
	private boolean updateCategoryPreferences(JSONArray allCategoryIdJSONArray, JSONArray userSearchCategoryJSONArray) throws JSONException {
		boolean isToUpdate = false;
		// Holds boxed Longs, so contains compares ids by value through equals.
		ArrayList<Long> userCategoryId = new ArrayList<Long>();
		for (int i = 0; i < userSearchCategoryJSONArray.length(); i++) {
			userCategoryId.add(userSearchCategoryJSONArray.getJSONObject(i).getLong("categoryId"));
		}
		for (int i = 0; i < allCategoryIdJSONArray.length(); i++) {
			// Entries may be JSON numbers or numeric strings. A non-numeric entry throws
			// NumberFormatException, which the caller's catch turns into the error toast.
			Long categoryId = Long.valueOf(allCategoryIdJSONArray.get(i).toString());
			if (!userCategoryId.contains(categoryId)) {
				JSONObject category = new JSONObject();
				category.put("categoryId", categoryId);
				// A null value removes the key in JSONObject.put, so the added entry has no
				// "category" field at all.
				category.put("category", null);
				category.put("preferred", true);
				category.put("notify", true);
				userSearchCategoryJSONArray.put(category );
				isToUpdate = true;
			}
		}
		if (isToUpdate) {
			JSONObject toSend = new JSONObject();
			// userId must already be set, and onPostExecute assigns it before calling here.
			toSend.put("accountId", userId);  	
			
			JSONObject preferences = new JSONObject();
			preferences.put("categoryList", userSearchCategoryJSONArray);
			
			toSend.put("preferences", preferences);  
			AsyncUserPreferencesUpdate preferencesUpdate = new AsyncUserPreferencesUpdate (context, toSend);
			preferencesUpdate.execute(PromoxUtils.getManifestMetadata(context, "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(context, "PROMOX_API_VERSION") + "/accounts/preferences/update");
		}
		
		return isToUpdate;
	}
	
	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
		// Also called directly from onPostExecute when a reply cannot be handled.
		super.onCancelled();
		Toast.makeText(context, R.string.error_generic_server_connection, Toast.LENGTH_LONG).show();
	}
}
