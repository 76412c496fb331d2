/*
 * Runs the account screen. It reads the saved user state from the private "userdetails"
 * preferences and builds a view with the user's name and email, a proximity range spinner, a
 * preferred categories button, password dialogs, and legal and privacy links. A logged-in user
 * gets an advertising consent checkbox and a logout button; after a new access that button first
 * reads Enter. A logged-out user gets login, signup and Facebook buttons. The Facebook path is a
 * click, then the callback manager fed by onActivityResult, then fetchUserInfo, then a Graph "me"
 * request, then attemptAccessFacebook, which starts AsyncAccessFacebook. The fields userDetails,
 * rangeWrapperList and spinnerArrayAdapter are shared between onCreateView, enableSettings and the
 * listeners, and onResume refreshes the position label after each return to the screen.
 */
package it.telvelia.promox.customer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import it.telvelia.promox.customer.asynctask.AsyncFetchAllCategories;
import it.telvelia.promox.customer.asynctask.AsyncFetchUserPreferences;
import it.telvelia.promox.customer.asynctask.AsyncLogout;
import it.telvelia.promox.customer.asynctask.AsyncUserPreferencesUpdate;
import it.telvelia.promox.customer.asynctask.AsyncUserUpdate;
import it.telvelia.promox.customer.custom.Constants;
import it.telvelia.promox.customer.custom.GAScreenView;
import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.wrapper.RangeSpinnerWrapper;
import it.telvelia.promox.customer.dialog.GenericInfoDialog;
import it.telvelia.promox.customer.dialog.PasswordResetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User account page
 */
@SuppressLint("ValidFragment")
public class AccountFragment extends Fragment {

	/**
	 * Runtime class name, used as the log tag by the spinner, checkbox and Facebook error
	 * handlers.
	 */
	private final String TAG = this.getClass().getName();

	/**
	 * Public tag built from the simple class name; nothing in this class reads it.
	 */
	public static final String FRAGMENT_TAG = AccountFragment.class.getSimpleName();
	
	/** The Facebook callback manager */
	private CallbackManager callbackManager;
	
	/** Facebook user complete information */
	private JSONObject fbUserJSON;
	
	/**
	 * Assigned in onCreateView, then given its text and click listener by one of three paths:
	 * login, Enter, or setLogoutBtnClickListener.
	 */
	private Button logoutBtn;
	/**
	 * Enabled or disabled only by enableSettings, so it must be assigned before that method runs.
	 */
	private Button prefCatBtn;
	
	/**
	 * Loaded from preferences in onCreateView; email is later handed to both password dialogs.
	 */
	private String name = null;
	private String email = null;
	/**
	 * Starting state of the advertising checkbox; the stored value defaults to true when the key
	 * is absent.
	 */
	private boolean advApproval = false;
	
	/** The range of proximity spinner list */
	private List<RangeSpinnerWrapper> rangeWrapperList;
	/** The spinner layout for range of proximity */
	private TextView rangeSpinnerLbl = null;
	/** The spinner that handles range of proximity for search */
	private Spinner rangeSpinner = null;
	/** The proximity range wrapper adapter */
	private ArrayAdapter<RangeSpinnerWrapper> spinnerArrayAdapter;
	
	/** Current position */
	private TextView position = null;
	
	/**
	 * Preferences named "userdetails" in private mode; the logout listener and updatePosition load
	 * them again before reading.
	 */
	private SharedPreferences userDetails = null;
	
	/**
	 * Builds the whole screen in a fixed order. The SDK and callback manager come first because
	 * onActivityResult relies on callbackManager. The spinner and prefCatBtn are set up before
	 * enableSettings, because that method reads the spinner's position and replaces its adapter
	 * with one built from rangeWrapperList.
	 */
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The SDK is initialised before the callback manager is created and before any
        // LoginManager use in the Facebook button listener.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

		// Sends one app-view hit for this screen through the application-wide tracker.
		Tracker tracker = AnalyticsTrackerApplication.tracker;
		tracker.setScreenName(GAScreenView.ACCOUNT.toString());
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
        // The activity may have no action bar, so the custom view and up navigation are applied
        // only when one exists.
        ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			View customActionBar = getActivity().getLayoutInflater().inflate(R.layout.custom_action_bar, new LinearLayout(getActivity()), false);
			actionBar.setCustomView(customActionBar);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			// The home button is enabled only from this API level up, matching the @TargetApi
			// annotation on the method.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				actionBar.setHomeButtonEnabled(true);
			}
		}
		
		View rootView = inflater.inflate(R.layout.activity_account, container, false);
		
		// Stored on the field so that the spinner, category, checkbox and logout listeners all
		// read the same preferences object.
		userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		
		rootView.findViewById(R.id.welcomeTitle).setVisibility(View.VISIBLE);

		// Logged in flag
		boolean isLogged = ((GenericActivity) getActivity()).isLogged();
		
		// The user details
		name = userDetails.getString(".name", "");
		email = userDetails.getString(".email", "");
		// A user with no stored value is treated as having given advertising approval.
		advApproval = userDetails.getBoolean("advApproval", true);
		
		// The password reset block is shown only for a logged-in user; the reset and forgot
		// listeners are attached either way.
		if (isLogged) {
			// Show the password reset layout
			rootView.findViewById(R.id.accountPswdLayout).setVisibility(View.VISIBLE);
		}
		
		// The range for searching
		int range = (int) userDetails.getLong(".notifyRange", 0);
		
		// Blank when nothing is stored, because both lookups default to an empty string.
		TextView welcomeUsername = (TextView) rootView.findViewById(R.id.welcomeUsername);
		TextView welcomeEmail = (TextView) rootView.findViewById(R.id.welcomeEmail);
		welcomeUsername.setText(name);
		welcomeEmail.setText(email);

		/*
		 * The range proximity spinner
		 */
		rangeSpinnerLbl = (TextView) rootView.findViewById(R.id.rangeLbl);
		// Label and spinner are kept on fields so that enableSettings can recolour and re-adapt
		// them.
		rangeSpinner = (Spinner) rootView.findViewById(R.id.rangeSpinner);

		// One wrapper per offered choice. Each wrapper pairs the "search by all" text with one
		// entry of the string array, and getValue gives its range.
		rangeWrapperList = new ArrayList<RangeSpinnerWrapper>();
		String[] stringArray = getResources().getStringArray(R.array.spinner_range_choices);

		int rangeChoicesLength;

		// The last range choice is offered only when no range limit is allowed
        if (userDetails.getBoolean(".noRangeLimit", false)) {
            // With the flag set, every entry of the array is offered, including the last one.
            rangeChoicesLength = stringArray.length;
        } else {
            // Without the flag, the last entry is dropped; with five entries in the array, only
            // the first four become choices.
            rangeChoicesLength = stringArray.length-1;
        }

        // If the stored range matches no wrapper value, for example the default 0 when nothing was
        // ever saved, this default index is selected.
        int selected = Constants.DEFAULT_RANGE_ARRAY_INDEX;

        RangeSpinnerWrapper rWrapp;

        // Compares the stored range with each offered wrapper; if two wrappers share a value, the
        // later index wins.
        for (int i = 0; i < rangeChoicesLength; i++) {
            rWrapp = new RangeSpinnerWrapper(getActivity().getString(R.string.search_by_all), stringArray[i]);
            rangeWrapperList.add(rWrapp);
            if (range == rWrapp.getValue()) {
                selected = i;
            }
        }
		
		// The first adapter. enableSettings replaces it before the view is returned, so that the
		// layout matches the enabled state.
		spinnerArrayAdapter = new ArrayAdapter<RangeSpinnerWrapper>(getActivity(), R.layout.simple_spinner_item, rangeWrapperList);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

		rangeSpinner.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.spinner_account));
		rangeSpinner.setAdapter(spinnerArrayAdapter);

		// The tag holds the last position already handled. The listener compares against it so
		// that the selection made here does not trigger a server update.
		rangeSpinner.setSelection(selected);
		rangeSpinner.setTag(selected);
		
		// Each new choice is stored locally as the notification range and the search range, and is
		// sent to the server only for an account with a positive stored id.
		rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Skips a callback whose position equals the one stored in the tag, such as the
				// one caused by setSelection during setup.
				if (rangeSpinner.getTag() != Integer.valueOf(pos)) {
					
					// The selected wrapper's value supplies both the local keys and the
					// notifyRange sent to the server.
					RangeSpinnerWrapper rangeWrapper = (RangeSpinnerWrapper) parent.getSelectedItem();

					// Create the shared preferences editor
					SharedPreferences.Editor edit = userDetails.edit();
					// Put # meters range
					// For notifications
					edit.putLong(".notifyRange", rangeWrapper.getValue()).apply();
					// For shops filtering
					edit.putInt(".searchRange", rangeWrapper.getValue()).apply();

					// The payload is {"accountId": id, "preferences": {"notifyRange": value}}. A
					// stored id of -1 (no account) or 0 skips the request, but the local
					// preferences are still written above.
					JSONObject toSend = new JSONObject();
					if (userDetails.getLong(".tUserId", -1) > 0) {
						// It's logged, update user preferences
						try {
							toSend.put("accountId", userDetails.getLong(".tUserId", -1));

							JSONObject preferences = new JSONObject();
							preferences.put("notifyRange", rangeWrapper.getValue());
							toSend.put("preferences", preferences);

							// The endpoint URL joins the server address and API version from the
							// manifest metadata with the preferences update path.
							new AsyncUserPreferencesUpdate(getActivity(), toSend)
                                    .execute(PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
                                        PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") +
                                        "/accounts/preferences/update"
                                    );
						} catch (JSONException jse) {
							// A JSON failure only logs; the local preferences were already saved,
							// so the tag is still updated below.
							Log.e(TAG, jse.getMessage(), jse);
						}
					}
					
					// Records the handled position so that a repeated callback for the same item
					// does not send another update.
					rangeSpinner.setTag(pos);
					
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			});
		
		ImageButton positionButton = (ImageButton) rootView.findViewById(R.id.positionButton);
		// Opens the map screen; when the user returns, onResume calls updatePosition, which
		// rewrites the position label from the saved preferences.
		positionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent i = new Intent(getActivity(), MapsActivity.class);
				startActivity(i);
								
			}
		});
		
		// Filled by updatePosition on every resume rather than here.
		position = (TextView) rootView.findViewById(R.id.position);

		prefCatBtn = (Button)rootView.findViewById(R.id.prefCatBtn);
		// Starts the categories task and the user preferences task for the stored account id. The
		// id is -1 when none is stored, but enableSettings disables this button for a user who is
		// not logged in.
		prefCatBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Asynchronous tasks to get all the categories and the user preferences
				HttpParams params = new HttpParams();
				params.put("id", Long.valueOf(userDetails.getLong(".tUserId", -1)));
                // Both branches submit the categories task before the preferences task; execute()
                // and SERIAL_EXECUTOR each run tasks one at a time in the order they were
                // submitted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    new AsyncFetchAllCategories(getActivity())
                            .execute(
                                    PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
                                            PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/categories/getAllCategories"
                            );
                    new AsyncFetchUserPreferences(getActivity(), params)
                            .execute(
                                    PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
                                            PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/accounts/preferences/getByAccountId"
                            );
                } else {
                    new AsyncFetchAllCategories(getActivity())
                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                    PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
                                            PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/categories/getAllCategories"
                            );
                    new AsyncFetchUserPreferences(getActivity(), params)
                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
                                    PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
                                            PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/accounts/preferences/getByAccountId"
                            );
                }
				
			}
        });

		// Opens the password dialog in reset mode with the stored email, after sending a separate
		// screen-view hit for it.
		rootView.findViewById(R.id.accountPswdResetBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Tracker tracker = AnalyticsTrackerApplication.tracker;
				tracker.setScreenName(GAScreenView.PASSWORD_RESET.toString());
				tracker.send(new HitBuilders.AppViewBuilder().build());				
				
				PasswordResetDialog passwordResetDlg = PasswordResetDialog.newInstance();
				passwordResetDlg.setArguments(PasswordResetDialog.PasswordResetType.RESET_DIALOG, email);
				passwordResetDlg.show(getFragmentManager(), "password_reset_dialog");
				
			}
		});

		// Same dialog as above, in forgot mode, under its own fragment tag and screen name.
		rootView.findViewById(R.id.accountPswdForgotLink).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Tracker tracker = AnalyticsTrackerApplication.tracker;
				tracker.setScreenName(GAScreenView.PASSWORD_FORGOT.toString());
				tracker.send(new HitBuilders.AppViewBuilder().build());				
				
				PasswordResetDialog passwordResetDlg = PasswordResetDialog.newInstance();
				passwordResetDlg.setArguments(PasswordResetDialog.PasswordResetType.FORGOT_DIALOG, email);
				passwordResetDlg.show(getFragmentManager(), "password_forgot_dialog");
				
			}
		});

		// Legal notes and privacy
		TextView legalNotes = (TextView) rootView.findViewById(R.id.accountlegalNotesLink);
		// The links are forced visible, then each one starts ShowFragmentActivity with a
		// "fragmentTag" extra that picks the page to show.
		legalNotes.setVisibility(View.VISIBLE);
		legalNotes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Prepare an intent for the show fragment activity
				Intent activityIntent = new Intent(getActivity(), ShowFragmentActivity.class);
				activityIntent.putExtra("fragmentTag", ShowFragmentActivity.FragmentType.LEGAL_NOTES);
				startActivity(activityIntent);
				
			}
		});
		
		TextView privacy = (TextView) rootView.findViewById(R.id.accountPrivacylink);
		privacy.setVisibility(View.VISIBLE);
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Prepare an intent for the show fragment activity
				Intent activityIntent = new Intent(getActivity(), ShowFragmentActivity.class);
				activityIntent.putExtra("fragmentTag", ShowFragmentActivity.FragmentType.PRIVACY);
				startActivity(activityIntent);
				
			}
		});
		
		// Must run after the spinner, its list and prefCatBtn exist. A logged-out user gets
		// disabled controls and the default range position.
		enableSettings(isLogged);
		
		CheckBox advApprovalChk = (CheckBox)rootView.findViewById(R.id.advDisclaimerCheck);
		// Log out
		logoutBtn = (Button) rootView.findViewById(R.id.logoutBtn);
		
		// Only a logged-in user sees the consent checkbox, and its state comes from the preference
		// loaded earlier.
		if (isLogged) {
			advApprovalChk.setVisibility(View.VISIBLE);
			advApprovalChk.setChecked(advApproval);
			// Each toggle immediately sends {"id": storedId, "account": {"advApproval": checked}}
			// to the accounts update endpoint.
			advApprovalChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					// Update user's information
					try {
						JSONObject toSend = new JSONObject();
						toSend.put("id", userDetails.getLong(".tUserId", -1));
						
						JSONObject account = new JSONObject();
						account.put("advApproval", isChecked);

						toSend.put("account", account);
						
						new AsyncUserUpdate(getActivity(), toSend).execute(
							PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") + 
							PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/accounts/update"
						);
						
					} catch (JSONException jse) {
						Log.e(TAG, "Cannot create JSON object", jse);
					}
					
				}
			});
			
			// Change button text after login if the intent contains newAccess parameter to true
			if (getActivity().getIntent().hasExtra(".newAccess") && getActivity().getIntent().getExtras().getBoolean(".newAccess", false)) {
				// Change the button text to Enter
				logoutBtn.setText(getString(R.string.common_enter_btn));
				// Shown after a new access. Removing the extra keeps a later screen from showing
				// Enter again; the button then becomes a logout button, and the screen goes back.
				logoutBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						getActivity().getIntent().removeExtra(".newAccess");
						setLogoutBtnClickListener();
						
						getActivity().onBackPressed();
						
					}
				});
				
			} else {
				// Without the new access flag, the button is a logout button straight away.
				setLogoutBtnClickListener();
			}
		} else {
			// Logged-out branch: the main button becomes a login button, and the signup and
			// Facebook controls are made visible.
			logoutBtn.setText(getActivity().getString(R.string.common_login_btn));
			logoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Intent activityIntent = new Intent(getActivity(), LoginActivity.class);
					// Passes the current extras on to the login screen. The result for request
					// code ACCESS_NEW goes to the activity, not to this fragment.
					if (getActivity().getIntent().getExtras() != null) {
						activityIntent.putExtras(getActivity().getIntent().getExtras());
					}
					getActivity().startActivityForResult(activityIntent, Constants.ACCESS_NEW);
				}
			});
			
			// The signup label and the registration button are hidden unless the user is logged
			// out.
			rootView.findViewById(R.id.signupLbl).setVisibility(View.VISIBLE);
			
			// Button for a new user registration
			Button regButton = (Button) rootView.findViewById(R.id.registration_button);
			regButton.setVisibility(View.VISIBLE);
			regButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
						
					Intent activityIntent = new Intent(getActivity(), SignupActivity.class);
					// Request code ACCESS_OK identifies the signup result in the activity.
					getActivity().startActivityForResult(activityIntent, Constants.ACCESS_OK);
				}
			});
			
			Button facebookBtn = (Button) rootView.findViewById(R.id.facebookBtn);
			facebookBtn.setVisibility(View.VISIBLE);
			// Requests the public profile and email permissions, then registers the callback on
			// callbackManager, which receives the login result through onActivityResult.
			facebookBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					LoginManager manager = LoginManager.getInstance();
					manager.logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email"));
					manager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

						@Override
						public void onSuccess(LoginResult loginResult) {

							// Fetch user data informations only if the required permissions haven't been denied
							if (loginResult.getRecentlyDeniedPermissions().contains("email")) {
								// No permission granted
								showAlert();
							} else {

								// The email permission was not among those just denied, so the
								// profile is fetched and sent to the server.
								fetchUserInfo();
								
							}
							
						}

						@Override
						public void onCancel() {}

						@Override
						public void onError(FacebookException exception) {

							// On error, the SDK session is logged out so that no partial login
							// remains, and a toast tells the user.
							Log.e(TAG, exception.getMessage(), exception);

							// Ensure it's logged out
							LoginManager.getInstance().logOut();

							Toast.makeText(getActivity(), R.string.error_facebook_login, Toast.LENGTH_LONG).show();

						}
						
						// Shows an info dialog in the account screen's style, saying that the
						// email permission is required.
						private void showAlert() {
							
							String title = getActivity().getString(R.string.account_facebook_access_title);
							int titleBackground = R.drawable.dialog_title_bg_layout_account;
							int drawable = R.drawable.btn_account_solid;
							
							String message = getActivity().getString(R.string.error_facebook_permission_not_granted);
							
							GenericInfoDialog infoDialog = GenericInfoDialog.newInstance();
							infoDialog.setArguments(title, message, titleBackground, drawable);
							infoDialog.show(getActivity().getFragmentManager(), "info_dialog_error_facebook_permission_grant");
							
						}
						
					});
					
				}
			});
			
						
		}
		
		return rootView;
		
	}

	/**
	 * Turn the button into a logout button
	 */
	private void setLogoutBtnClickListener() {
		// Turns the main button into a logout button whose click sends the stored user id and the
		// device id to the logout endpoint.
		logoutBtn.setText(getString(R.string.common_logout_btn));
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

                // Loads the preferences again so the click reads the current user id instead of
                // the one from view creation.
                userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);

                String deviceId = ((GenericActivity) getActivity()).getDeviceId(getActivity());
				String url = PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_SERVER_ADDRESS") +
                        PromoxUtils.getManifestMetadata(getActivity(), "PROMOX_API_VERSION") + "/accounts/logout";
				HttpParams params = new HttpParams();
                // The user id is -1 when none is stored.
                params.put("userId", Long.valueOf(userDetails.getLong(".tUserId", -1)));
				params.put("deviceId", deviceId);

				// Logout work, including what happens after the response, is left to AsyncLogout.
				new AsyncLogout(getActivity(), params).execute(url);
			}
		});
	}
	
	/**
	 * Enable or disable all the settings, login/subscription required
	 * @param enabled Enable the values
	 */
	@SuppressLint("NewApi")
	private void enableSettings(boolean enabled) {
		
		// Read before the adapter is replaced, because setAdapter resets the position. The enabled
		// branch restores it, and the disabled branch moves to the default index.
		int selectedRange = rangeSpinner.getSelectedItemPosition();
		
		if (enabled) {

			rangeSpinner.setEnabled(true);
			rangeSpinnerLbl.setTextColor(ContextCompat.getColor(getActivity(), R.color.custom_text));
			// Enable adapter
			spinnerArrayAdapter = new ArrayAdapter<RangeSpinnerWrapper>(getActivity(), R.layout.simple_spinner_item, rangeWrapperList);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			
			prefCatBtn.setEnabled(true);
			prefCatBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_account_empty));
			// Text style for the enabled look; the disabled look sets only a white text colour.
			prefCatBtn.setTextAppearance(getActivity(), R.style.accountEmptyButtonText);

			rangeSpinner.setAdapter(spinnerArrayAdapter);
			rangeSpinner.setSelection(selectedRange);
			
		} else {

			rangeSpinner.setEnabled(false);
			rangeSpinnerLbl.setTextColor(ContextCompat.getColor(getActivity(), R.color.custom_text_disabled));
			// Disable adapter
			spinnerArrayAdapter = new ArrayAdapter<RangeSpinnerWrapper>(getActivity(), R.layout.simple_spinner_item_disabled, rangeWrapperList);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_disabled);
			
			prefCatBtn.setEnabled(false);
			prefCatBtn.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_generic_disabled_empty_style));
			prefCatBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			
			rangeSpinner.setAdapter(spinnerArrayAdapter);
			// A disabled spinner always shows the default range, whatever the stored range is.
			rangeSpinner.setSelection(Constants.DEFAULT_RANGE_ARRAY_INDEX);
			
		}
		
	}
	
	/**
	 * Fetch the Facebook user information
	 */
	private void fetchUserInfo() {

        // With no current token, fbUserJSON is cleared and nothing is sent.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {						

            // Facebook request for all the permissions information
            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject me, GraphResponse response) {

                    // A failed Graph request gives a null object, and the user sees the error
                    // toast instead of an access attempt.
                    fbUserJSON = me;
                    // A failed request gives no object
                    if (fbUserJSON != null) {
                        attemptAccessFacebook();
                    } else {
                        Toast.makeText(getActivity(), R.string.error_facebook_login, Toast.LENGTH_LONG).show();
                    }

                }
            });

            Bundle parameters = new Bundle();
            // REQUEST_FIELDS must include id, email, first_name and last_name. Any missing field
            // makes getString throw in attemptAccessFacebook, and access is skipped with an error
            // toast.
            parameters.putString("fields", GenericActivity.REQUEST_FIELDS);
            request.setParameters(parameters);
            // The request runs asynchronously; onCompleted above continues the access flow when it
            // returns.
            GraphRequest.executeBatchAsync(request);									

        } else {
            fbUserJSON = null;
        }
		
	}
	
	/**
	 * Attempt to access to the server using Facebook credentials
	 */
	private void attemptAccessFacebook() {

		// Builds the access payload from the Graph fields, the SDK description from PromoxUtils,
		// and a fixed true advertising approval.
		try {
			// Build the access request
			JSONObject toSend = new JSONObject();

			/**
			 * Email address permission granted is required
			 */
			toSend.put("facebookId", fbUserJSON.getString("id"));
			toSend.put("email", fbUserJSON.getString("email"));

			toSend.put("loginInfo", PromoxUtils.getSDKCodeNameComplete());
			// Real name
			toSend.put("name", fbUserJSON.getString("first_name"));
			// Real surname
			toSend.put("surname", fbUserJSON.getString("last_name"));
			// advertising approval
			toSend.put("advApproval", true);

			// The task is started with no arguments.
			new AsyncAccessFacebook(getActivity(), toSend).execute();
		} catch (JSONException je) {
			// A missing field ends here. No request is sent and the user sees the error toast.
			Log.e(TAG, je.getMessage(), je);
			Toast.makeText(getActivity(), R.string.error_facebook_login, Toast.LENGTH_LONG).show();
		}
	
	}

	/**
	 * Shows the saved location only when the user set a manual position and a location string
	 * exists; otherwise it shows the current-position wording. For example, a manual flag with no
	 * stored location still shows the current-position text.
	 */
	private void updatePosition() {

        userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);

        // Boxed, then unboxed in the condition below; getBoolean defaults to false when the key is
        // missing.
        Boolean manualPosition = userDetails.getBoolean(".userManualPosition", false);
        String location = userDetails.getString(".userLocation", null);

        if (manualPosition && location != null) {
            position.setText(getActivity().getResources().getString(R.string.settings_search_position, location));
        } else {
            position.setText(getActivity().getResources().getString(R.string.settings_search_position, getString(R.string.settings_now_position)));
        }

	}

	/**
	 * Refreshing here picks up a position chosen in MapsActivity each time the screen comes back
	 * into view.
	 */
	@Override
	public void onResume() {
		super.onResume();
        updatePosition();
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result on to the Facebook callback manager, which calls the
        // FacebookCallback registered by the Facebook button when the result belongs to its login.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
	
}
