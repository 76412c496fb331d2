/*
 * Shows the sign-in screen and starts one of two logins. The first checks the email and password
 * locally, hashes the password and stores both in the "userdetails" preferences, then posts them
 * to the server's accounts/login endpoint. The second is a Facebook login whose profile fields are
 * sent through AsyncAccessFacebook. That path runs from the button click through the SDK callback,
 * fetchUserInfo's profile request and attemptAccessFacebook, and it relies on onActivityResult
 * passing every result to the shared callback manager. Links open the sign-up, password reset,
 * legal notes and privacy screens, and screen views go to the analytics tracker.
 */
package it.telvelia.promox.customer;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.application.AnalyticsTrackerApplication;
import it.telvelia.promox.customer.asynctask.AsyncAccessFacebook;
import it.telvelia.promox.customer.asynctask.AsyncLogin;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.dialog.PasswordResetDialog;

import java.util.Arrays;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password or Facebook.
 */
public class LoginActivity extends GenericActivity {

	// UI references.
	private EditText emailView;
	/**
	 * Read from preferences at creation and overwritten by each login attempt.
	 */
	private String email;
	private EditText passwordView;
	private CallbackManager callbackManager;
	/**
	 * Profile from the last Graph request, read by attemptAccessFacebook; null when there was no
	 * token or no profile came back.
	 */
	private JSONObject fbUserJSON;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pre-fills the email field with the address a previous login stored, or leaves it empty
		// if none was saved.
		email = getSharedPreferences("userdetails", MODE_PRIVATE).getString(".email", "");
		/**
		 * start tracking screen for Google Analytics
		 */ 
		final Tracker tracker = AnalyticsTrackerApplication.tracker;
		tracker.setScreenName(GAScreenView.LOGIN.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());
		/**
		 * end tracking
		 */ 

		setContentView(R.layout.activity_login);
		// ACTION BAR
		ActionBar actionBar = this.getActionBar();
        if (actionBar!=null) {
        	View customActionBar = getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(this), false);
        	actionBar.setCustomView(customActionBar);
        	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
        	actionBar.setDisplayShowTitleEnabled(false);
        	if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        		actionBar.setHomeButtonEnabled(false);
        }
		// EMail UI
		emailView = (EditText) findViewById(R.id.email);
		emailView.setText(email);
		
		// Password UI
		passwordView = (EditText) findViewById(R.id.password);	
		passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// IME_NULL is what an Enter key press reports, so both the custom login action and
				// Enter submit the form.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
		
		// LOGIN Button
		findViewById(R.id.signInButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						attemptLogin();
						}
					});
		// Signup Button
		findViewById(R.id.registration_button).setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 // Sign-up is started with Constants.STOP as its request code;
					 // onActivityResult closes this screen when sign-up returns that same value as
					 // its result code.
					 activityIntent = new Intent(getBaseContext(), SignupActivity.class);
					 startActivityForResult(activityIntent, Constants.STOP);
				 }
			});
		//Forgotten password button
		findViewById(R.id.loginPswdForgotLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracker tracker = AnalyticsTrackerApplication.tracker;
				tracker.setScreenName(GAScreenView.PASSWORD_FORGOT.toString());
				tracker.send(new HitBuilders.AppViewBuilder().build());
				PasswordResetDialog passwordResetDlg = PasswordResetDialog.newInstance();
				// The reset dialog starts with whatever is typed in the email field, trimmed.
				passwordResetDlg.setArguments(PasswordResetDialog.PasswordResetType.FORGOT_DIALOG, emailView.getText().toString().trim());
				passwordResetDlg.show(getFragmentManager(), "password_reset_dialog");
			}
		});
		TextView legalNotes = (TextView) findViewById(R.id.accountlegalNotesLink);
		legalNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent activityIntent = new Intent(LoginActivity.this, ShowFragmentActivity.class);
				activityIntent.putExtra("fragmentTag", ShowFragmentActivity.FragmentType.LEGAL_NOTES);
				startActivity(activityIntent);
			}
		});
		TextView privacy = (TextView) findViewById(R.id.accountPrivacylink);
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent activityIntent = new Intent(LoginActivity.this, ShowFragmentActivity.class);
				activityIntent.putExtra("fragmentTag", ShowFragmentActivity.FragmentType.PRIVACY);
				startActivity(activityIntent);
			}
		});
        /*
         * Start Facebook Coding
         */
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Kept in a field because onActivityResult forwards every result to it after the click
        // handler has returned.
        callbackManager = CallbackManager.Factory.create();
        Button facebookBtn = (Button) findViewById(R.id.facebookBtn);
		facebookBtn.setVisibility(View.VISIBLE);
        facebookBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginManager manager = LoginManager.getInstance();
				// Asks for the public profile and the email; attemptAccessFacebook needs the email
				// later.
				manager.logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile","email"));
	        	// The callback is registered on each click, after the login has started; the SDK
	        	// delivers the outcome through callbackManager once onActivityResult forwards the
	        	// result.
	        	manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// A user can approve the login but refuse the email permission; with no
						// email no account request is built, so an info dialog explains this
						// instead.
						if (loginResult.getRecentlyDeniedPermissions().contains("email")) {
							showAlert();
						}
						else
							fetchUserInfo();
					}

					@Override
					public void onCancel() {
						// Nothing to do
					}
	
					@Override
					public void onError(FacebookException exception) {
						// Logging out drops any token from the failed attempt before the error
						// toast is shown.
						Log.e(TAG, exception.getMessage(), exception);
						LoginManager.getInstance().logOut();
						Toast.makeText(LoginActivity.this, R.string.error_facebook_login, Toast.LENGTH_LONG).show();
					}
					
					private void showAlert() {
						String title = getString(R.string.account_facebook_access_title);
						int titleBackground = R.drawable.dialog_title_bg_layout_account;
						int drawable = R.drawable.btn_account_solid;
						String message = getString(R.string.error_facebook_permission_not_granted);
						GenericInfoDialog infoDialog = GenericInfoDialog.newInstance();
						infoDialog.setArguments(title, message, titleBackground, drawable);
						infoDialog.show(getFragmentManager(), "info_dialog_error_facebook_permission_grant");
					}
				});
			}
		});
		// end Facebook Coding
	}
	private void fetchUserInfo(){
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// Without a current token no request is made, and the previous profile is dropped.
		if (accessToken!=null) {
			// Fetch User info
			GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject jObj, GraphResponse response) {
					fbUserJSON=jObj;
					// A failed request gives no object
					if (fbUserJSON!=null)
						attemptAccessFacebook();
					else
						Toast.makeText(LoginActivity.this, R.string.error_facebook_login, Toast.LENGTH_LONG).show();
				}
			});
			// The fields parameter limits the profile to REQUEST_FIELDS; attemptAccessFacebook
			// then reads id, email, first_name and last_name from it.
			Bundle parameters = new Bundle();
			parameters.putString("fields", REQUEST_FIELDS);
			request.setParameters(parameters);
			GraphRequest.executeBatchAsync(request);
		}
		else
			fbUserJSON=null;
	}
	/**
	 * Access Facebook Account
	 */
	private void attemptAccessFacebook(){
		// If any of the four profile fields is missing, getString throws JSONException, which ends
		// in a toast and no server request.
		try {
			// Build the Facebook access request
			JSONObject toSend = new JSONObject();
			toSend.put("facebookId", fbUserJSON.getString("id"));
			toSend.put("email", fbUserJSON.getString("email"));
			toSend.put("loginInfo", PromoxUtils.getSDKCodeNameComplete());
			toSend.put("name", fbUserJSON.getString("first_name"));
			toSend.put("surname", fbUserJSON.getString("last_name"));
			// The Facebook access request always sends advApproval as true.
			toSend.put("advApproval", true);
			new AsyncAccessFacebook(LoginActivity.this, toSend).execute();
		} catch (JSONException je) {
			Log.e(TAG, je.getMessage(), je);
			Toast.makeText(LoginActivity.this, R.string.error_facebook_login, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Attempts to Login
	 */
	private void attemptLogin() {
		// Reset errors.
		emailView.setError(null);
		passwordView.setError(null);
		// Store values at the time of the login attempt.
		email = emailView.getText().toString();
		String password = passwordView.getText().toString();
		// The password is checked before the email, so when both are wrong the email field ends up
		// focused; for example, an empty email with the password abc marks both fields and focuses
		// the email.
		boolean cancel = false;
		View focusView = null;
		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_field_required));
			focusView = passwordView;
			cancel = true;
		} else if (password.length() < 4) {
			passwordView.setError(getString(R.string.error_password_constraints));
			focusView = passwordView;
			cancel = true;
		}
		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			emailView.setError(getString(R.string.error_field_required));
			focusView = emailView;
			cancel = true;
		} else {
			// find accepts a match anywhere in the text, so whether the whole address must match
			// depends on anchors in EMAIL_REGEX.
			Matcher matcher = Constants.EMAIL_REGEX.matcher(email);
			if (!matcher.find()) {
				emailView.setError(getString(R.string.error_invalid_email_syntax));
				focusView = emailView;
				cancel = true;
			}
		}
		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Store the credentials and send the login request to the server
			String pwd = PromoxUtils.md5(password);
			// MainActivity resends these stored values on a later start when a user id is saved.
			// The email is stored trimmed but sent as typed, and the password is stored and sent
			// only in the form PromoxUtils.md5 returns.
			SharedPreferences userDetails = getSharedPreferences("userdetails", MODE_PRIVATE);
			SharedPreferences.Editor edit = userDetails.edit();
			edit.putString(".email", email.trim()).apply();
			edit.putString(".password", pwd!=null?pwd.trim():null ).apply();
			HttpParams params = new HttpParams();
			params.put("email", email);
			params.put("password", pwd);
			params.put("loginInfo", PromoxUtils.getSDKCodeNameComplete());
			// The endpoint joins the server address and API version from the manifest metadata
			// with the login path; AsyncLogin handles the response.
			new AsyncLogin(LoginActivity.this, params).execute(PromoxUtils.getManifestMetadata(this, "PROMOX_SERVER_ADDRESS")+PromoxUtils.getManifestMetadata(this, "PROMOX_API_VERSION")+"/accounts/login");
		}
	}
	/**
	 * Public so code outside the activity can flag a rejected login; both fields get the same
	 * message.
	 */
	public void focusCredentialsInvalidError() {
		emailView.setError(getString(R.string.error_login_invalid_credentials));
		passwordView.setError(getString(R.string.error_login_invalid_credentials));
		// Focus goes to the email and then the password, so the password field ends up focused.
		emailView.requestFocus();
		passwordView.requestFocus();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Account created and coming back from the Sign-up Activity
		if (resultCode == Constants.STOP)
			finish();
		// Every result is passed to the Facebook callback manager, even after finish, because the
		// Facebook login screen returns its outcome here.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
