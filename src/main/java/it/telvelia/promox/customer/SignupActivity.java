/*
 * Registers a customer in one of two ways. The form path runs attemptSignup, which validates the
 * fields, hashes the password with MD5 and hands a JSON body to AsyncSignup with a URL built from
 * manifest meta-data. The Facebook path starts a LoginManager login from the button; on success
 * fetchUserInfo asks the Graph API for the user's profile, and attemptAccessFacebook sends it to
 * AsyncAccessFacebook. onActivityResult sets the activity result when SIGNUP_FINISHED arrives and
 * forwards every result to the CallbackManager, which is how the Facebook callback gets called at
 * all.
 */
package it.telvelia.promox.customer;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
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
import it.telvelia.promox.customer.asynctask.AsyncSignup;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;

import java.util.Arrays;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sign-up screen that offers registration via email/password or Facebook.
 * Started by LoginActivity (request STOP) and by the Account screen (request ACCESS_OK). Once the server
 * has answered a sign-up, the result code is the request code of the caller: LoginActivity then
 * closes and the main screen shows the Account screen. Facebook sign-up returns ACCESS_NEW.
 */
public class SignupActivity extends GenericActivity {

	// UI references.
	private EditText nameView;
	private EditText surnameView;
	private EditText emailView;
	private EditText passwordView;
	private EditText confirmPasswordView;
	private CheckBox advDisclaimerCheck;
	/**
	 * Created in onCreate and fed by onActivityResult; the Facebook login callback fires only
	 * through it.
	 */
	private CallbackManager callbackManager;
	/**
	 * Profile from the last Graph request; null when that request gave no object or no access
	 * token was present.
	 */
	private JSONObject fbUserJSON;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * start tracking screen for Google Analytics
		 */
		final Tracker tracker = AnalyticsTrackerApplication.tracker;
		// The tracker is the static one built in the Application's onCreate, which runs before
		// this activity.
		tracker.setScreenName(GAScreenView.ACCOUNT_SIGNUP.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());
		/**
		 * end tracking
		 */

		setContentView(R.layout.activity_sign_up);
		// ACTION BAR
		ActionBar actionBar = this.getActionBar();
		// getActionBar returns null when the theme has no action bar, so the custom bar is set
		// only when one exists.
		if (actionBar!=null) {
			View customActionBar = getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(this), false);
			actionBar.setCustomView(customActionBar);
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setDisplayShowTitleEnabled(false);
			// setHomeButtonEnabled exists only from API 14, hence the version check.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				actionBar.setHomeButtonEnabled(false);
		}
		nameView = (EditText) findViewById(R.id.name);
		surnameView = (EditText) findViewById(R.id.surname);
		emailView = (EditText) findViewById(R.id.email);
		passwordView = (EditText) findViewById(R.id.password);
		advDisclaimerCheck = (CheckBox) findViewById(R.id.advDisclaimerCheck);
		confirmPasswordView = (EditText) findViewById(R.id.confirmPassword);
		confirmPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// IME_NULL is what an Enter key gives, so both the soft Done action and Enter
				// submit the form like the button does.
				if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
					attemptSignup();
					return true;
				}
				return false;
			}
		});

		// SIGNUP Button
		findViewById(R.id.registration_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				attemptSignup();
			}
		});
		// Terms of use
		findViewById(R.id.signInDisclaimerTxt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDisclaimer();
			}
		});
		TextView legalNotes = (TextView) findViewById(R.id.accountlegalNotesLink);
		legalNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent activityIntent = new Intent(SignupActivity.this, ShowFragmentActivity.class);
				// The fragmentTag extra tells ShowFragmentActivity which page to show; the privacy
				// link below differs only in this value.
				activityIntent.putExtra("fragmentTag", ShowFragmentActivity.FragmentType.LEGAL_NOTES);
				startActivity(activityIntent);
			}
		});
		TextView privacy = (TextView) findViewById(R.id.accountPrivacylink);
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent activityIntent = new Intent(SignupActivity.this, ShowFragmentActivity.class);
				activityIntent.putExtra("fragmentTag", ShowFragmentActivity.FragmentType.PRIVACY);
				startActivity(activityIntent);
			}
		});
		/*
		 * Start Facebook Coding
		 */
		FacebookSdk.sdkInitialize(getApplicationContext());
		// Built after sdkInitialize, since the Facebook classes need the initialized SDK.
		callbackManager = CallbackManager.Factory.create();
		Button facebookBtn = (Button) findViewById(R.id.facebookBtn);
		facebookBtn.setVisibility(View.VISIBLE);
		facebookBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LoginManager manager = LoginManager.getInstance();
				// Asks for public_profile and email. The email permission can be refused on the
				// Facebook screen even when the login itself succeeds.
				manager.logInWithReadPermissions(SignupActivity.this, Arrays.asList("public_profile","email"));
				// The callback is registered on each click, after the login has been started; it
				// runs later, once onActivityResult passes the login result to callbackManager.
				manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// Without the email permission the server body cannot be built, because
						// attemptAccessFacebook reads "email" with getString, so an explanation
						// dialog replaces the Graph request.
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
						Log.e(TAG, exception.getMessage(), exception);
						// Logging out drops the Facebook session, so the next tap starts a new
						// login.
						LoginManager.getInstance().logOut();
						Toast.makeText(SignupActivity.this, R.string.error_facebook_login, Toast.LENGTH_LONG).show();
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
		// With no current token nothing is requested and fbUserJSON is simply cleared.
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
						Toast.makeText(SignupActivity.this, R.string.error_facebook_login, Toast.LENGTH_LONG).show();
				}
			});
			Bundle parameters = new Bundle();
			// attemptAccessFacebook later reads id, email, first_name and last_name from the
			// answer; if any of them is absent, getString throws and the error toast is shown.
			parameters.putString("fields", REQUEST_FIELDS);
			request.setParameters(parameters);
			// Runs in the background; onCompleted above continues the flow.
			GraphRequest.executeBatchAsync(request);
		}
		else
			fbUserJSON=null;
	}
	/**
	 * Sign up (or log in) through the Facebook account
	 */
	private void attemptAccessFacebook(){
		try {
			// Build the Facebook access request
			JSONObject toSend = new JSONObject();
			// getString throws JSONException for a missing key, which ends in the catch below
			// rather than in a partial request.
			toSend.put("facebookId", fbUserJSON.getString("id"));
			toSend.put("email", fbUserJSON.getString("email"));
			toSend.put("loginInfo", PromoxUtils.getSDKCodeNameComplete());
			toSend.put("name", fbUserJSON.getString("first_name"));
			toSend.put("surname", fbUserJSON.getString("last_name"));
			// The checkbox state is read when the Graph answer arrives, so ticking it after
			// tapping the Facebook button still counts.
			toSend.put("advApproval", advDisclaimerCheck.isChecked());
			// No URL is passed here, unlike AsyncSignup.
			new AsyncAccessFacebook(SignupActivity.this, toSend).execute();
		} catch (JSONException je) {
			Log.e(TAG, je.getMessage(), je);
			Toast.makeText(SignupActivity.this, R.string.error_facebook_login, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Terms of use in a dialog
	 */
	private void showDisclaimer() {
		final Dialog dialog = new Dialog(this);
		// requestFeature must come before setContentView, or the window throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the dialog layout draw its own frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_signup_disclaimer);
		WebView disclaimerHtml = (WebView) dialog.findViewById(R.id.signupDisclaimerHtml);
		// The page address is the PROMOX_STATIC_ADDRESS meta-data value followed by a fixed path,
		// with no separator added.
		disclaimerHtml.loadUrl(PromoxUtils.getManifestMetadata(this, "PROMOX_STATIC_ADDRESS") + "/disclaimer/condizioniuso.html");
		dialog.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Attempts to sign up
	 */
	private void attemptSignup() {
		// Reset errors.
		nameView.setError(null);
		surnameView.setError(null);
		emailView.setError(null);
		passwordView.setError(null);
		confirmPasswordView.setError(null);
		// Store values at the time of the sign-up attempt.
		String name = nameView.getText().toString().trim();
		String surname = surnameView.getText().toString().trim();
		String email = emailView.getText().toString().trim();
		// Passwords are not trimmed, so spaces count toward the length and toward the match.
		String password = passwordView.getText().toString();
		String confirmPassword = confirmPasswordView.getText().toString();
		boolean cancel = false;
		// The checks run from the last field up: password, email, surname, name. Each failure
		// overwrites focusView, so focus lands on the topmost bad field. For example, an empty
		// name and a three-letter password both show errors, and focus goes to the name.
		View focusView = null;
		// Check the password and its confirmation.
		if (TextUtils.isEmpty(password)) {
			passwordView.setError(getString(R.string.error_field_required));
			focusView = passwordView;
			cancel = true;
		} else if (password.length() < 4) {
			passwordView.setError(getString(R.string.error_password_constraints));
			focusView = passwordView;
			cancel = true;
		} else if (!password.equals(confirmPassword)) {
			confirmPasswordView.setError(getString(R.string.error_password_confirm));
			focusView = confirmPasswordView;
			cancel = true;
		}
		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			emailView.setError(getString(R.string.error_field_required));
			focusView = emailView;
			cancel = true;
		} else {
			// find accepts a match anywhere in the text, so the strictness rests on whether
			// Constants.EMAIL_REGEX anchors itself.
			Matcher matcher = Constants.EMAIL_REGEX.matcher(email);
			if (!matcher.find()) {
				emailView.setError(getString(R.string.error_invalid_email_syntax));
				focusView = emailView;
				cancel = true;
			}
		}
		if (TextUtils.isEmpty(surname)) {
			surnameView.setError(getString(R.string.error_field_required));
			focusView = surnameView;
			cancel = true;
		}
		if (TextUtils.isEmpty(name)) {
			nameView.setError(getString(R.string.error_field_required));
			focusView = nameView;
			cancel = true;
		}
		if (cancel) {
			// There was an error; don't attempt sign-up and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			try {
				JSONObject toSend = new JSONObject();
				toSend.put("name", name);
				toSend.put("surname", surname);
				toSend.put("email", email);
				// The body carries the lowercase hex MD5 of the password, not the typed text.
				toSend.put("password", PromoxUtils.md5(password));
				toSend.put("advApproval", advDisclaimerCheck.isChecked());
				toSend.put("loginInfo", PromoxUtils.getSDKCodeNameComplete());
				// The URL is the server address, the API version and "/accounts/signup" joined
				// with no separator; AsyncSignup reports back through onActivityResult with
				// SIGNUP_FINISHED.
				new AsyncSignup(this, toSend).execute(PromoxUtils.getManifestMetadata(this, "PROMOX_SERVER_ADDRESS")+PromoxUtils.getManifestMetadata(this, "PROMOX_API_VERSION")+"/accounts/signup");
			} catch (JSONException je) {
				// A JSON error is only logged, and no request is sent.
				Log.e(TAG, je.getMessage(), je);
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The server answered the sign-up (called by AsyncSignup, for every status): the caller gets
		// its own request code, STOP for LoginActivity and ACCESS_OK for the Account screen. The form is
		// never disabled, since a failed connection gives no call here.
		if (requestCode == Constants.SIGNUP_FINISHED) {
			// getCallingActivity is non-null only for a start with startActivityForResult; any
			// other caller, or none, gets ACCESS_OK.
			boolean fromLogin = getCallingActivity() != null && LoginActivity.class.getName().equals(getCallingActivity().getClassName());
			setResult(fromLogin ? Constants.STOP : Constants.ACCESS_OK);
		}
		// Every result is forwarded, whatever the request code, because the Facebook login reports
		// through this call.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
