/*
 * Robolectric tests that drive the app's account screens against the server run by the
 * AppRun.Server rule, then check the outcome in three places: the views and dialogs, the
 * "userdetails" shared preferences, and the server itself through direct HTTP calls. Each test
 * clicks through real activities and uses AppRun.idleUntil to wait for asynchronous requests
 * before asserting. The server prints the mail it would send, such as validation links and new
 * passwords, to standard output. start() therefore redirects System.out into a buffer, and stop()
 * puts it back after each test. Helpers at the end open the screens, read dialog text and call the
 * server's login and preferences endpoints.
 */
package it.telvelia.promox.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.FacebookSdk;

import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Account jobs from the app's start against the stub server: log in, sign up, Facebook, settings,
 * password, logout, the login-required rows and the automatic login of a stored user.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Fixture accounts the server knows. The tests show that the first logs in with "password1" as
	 * user id 1, the second exists but is not validated, and the third logs in with "password4".
	 */
	private static final String MARIO = "mario.rossi@example.com", GIULIA = "giulia.bianchi@example.com", ANNA = "anna.neri@example.com";
	/**
	 * A Facebook id the server links to the account with user id 3, as the assertions in the
	 * Facebook tests and in aStoredFacebookIdIsLoggedInAtStart expect.
	 */
	private static final String LUCA_FACEBOOK_ID = "100000000000001";

	/**
	 * JUnit builds a new test instance for each test method, so each test gets its own rule
	 * instance wrapped around it.
	 */
	@Rule
	public final AppRun.Server server = new AppRun.Server();
	/**
	 * Holds the real standard output so that stop() can restore it.
	 */
	private PrintStream stdout;
	/** What the stub server prints: validation links and new passwords, as it would mail them. */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void start() throws Exception {
		// Saved before the redirect. Saving it afterwards would hand stop() the capturing stream
		// instead.
		stdout = System.out;
		// Autoflush is on, so every println from the server reaches the buffer at once. Checks of
		// printed.toString() after a wait therefore see the complete line.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void stop() {
		// Restores the console. Without this, output from later tests and from the runner would
		// keep going into this test's buffer.
		System.setOut(stdout);
	}

	// 1. Log in

	@Test
	public void loginFromTheAccountRowStartsASessionAndEnterLeadsToThePromotions() throws Exception {
		// Starts as a guest already on the drawer's account row, where logoutBtn acts as the login
		// entry.
		PromoxMainActivity main = guestAccount();
		main.findViewById(R.id.logoutBtn).performClick();
		LoginActivity login = AppRun.follow();
		signIn(login, MARIO, "password1");
		// idleUntil returns true once the condition holds. A successful login finishes
		// LoginActivity.
		assertTrue(AppRun.idleUntil(login::isFinishing));
		// main changes its button only after this step, so the wait on the button label must come
		// afterwards.
		AppRun.returnResult(main, login);
		// Once logged in, the same button carries the enter label, and clicking it (below) leads
		// to the promotion list.
		assertTrue(AppRun.idleUntil(() -> main.getString(R.string.common_enter_btn).equals(main.<Button>findViewById(R.id.logoutBtn).getText().toString())));
		// The default -1 stands for "no user stored". Id 1 means the session was written to
		// userdetails.
		assertEquals(1, prefs().getLong(".tUserId", -1));
		assertEquals("Mario", prefs().getString(".name", null));
		// The stored JWT is accepted by an endpoint that needs it. After logout the same call
		// returns "KO".
		assertEquals("OK", api("/accounts/preferences/getByAccountId", prefs().getString(".jwtAuth", null)).getString("status"));
		main.findViewById(R.id.logoutBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> main.getFragmentManager().findFragmentByTag(PromoListFragment.FRAGMENT_TAG) != null));
	}

	@Test
	public void wrongPasswordMarksTheFieldsAndAnUnvalidatedAccountCanAskForTheLinkAgain() throws Exception {
		// Builds LoginActivity on its own rather than reaching it through main, so no result is
		// passed anywhere.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, MARIO, "password2");
		String invalid = login.getString(R.string.error_login_invalid_credentials);
		// The wait is on the password field because the error appears only after the asynchronous
		// login request answers. The email field gets the same message.
		assertTrue(AppRun.idleUntil(() -> invalid.equals(String.valueOf(login.<EditText>findViewById(R.id.password).getError()))));
		assertEquals(invalid, login.<EditText>findViewById(R.id.email).getError().toString());
		// A failed login stores no user id.
		assertEquals(-1, prefs().getLong(".tUserId", -1));

		// Clears earlier output so the search for the validation link below only sees what was
		// printed from here on.
		printed.reset();
		signIn(login, GIULIA, "password2");
		// An unvalidated account opens a dialog whose message is formatted with the account's
		// email.
		assertTrue(AppRun.idleUntil(() -> login.getString(R.string.error_account_not_validated, GIULIA).equals(dialogText(R.id.msg))));
		// sendMailBtn asks the server to send the validation link again. The server prints the
		// link rather than mailing it.
		ShadowDialog.getLatestDialog().findViewById(R.id.sendMailBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> login.getString(R.string.account_send_validation_link_ok_msg).equals(dialogText(R.id.genericDialogMsg))));
		assertTrue(printed.toString().contains("validation link for " + GIULIA));
	}

	@Test
	public void validationLinkAfterRotation() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, GIULIA, "password2");
		assertTrue(AppRun.idleUntil(() -> login.getString(R.string.error_account_not_validated, GIULIA).equals(dialogText(R.id.msg))));
		// rotate hands back the recreated activity. The dialog must survive with the same text.
		LoginActivity rotated = ShopTest.rotate(login);
		assertEquals(login.getString(R.string.error_account_not_validated, GIULIA), dialogText(R.id.msg));
		ShadowDialog.getLatestDialog().findViewById(R.id.sendMailBtn).performClick();
		// The success message is read from the rotated activity, which shows that the resend still
		// completes after recreation.
		assertTrue(AppRun.idleUntil(() -> rotated.getString(R.string.account_send_validation_link_ok_msg).equals(dialogText(R.id.genericDialogMsg))));
		assertTrue(printed.toString().contains("validation link for " + GIULIA));
	}

	// 2. Sign up

	@Test
	public void signUpChecksTheFormThenCreatesAnAccountThatItsLinkValidates() throws Exception {
		PromoxMainActivity main = guestAccount();
		main.findViewById(R.id.registration_button).performClick();
		SignupActivity signup = AppRun.follow();
		// The disclaimer text opens a dialog whose WebView loads the terms page. Only the end of
		// the URL is checked, because the host comes from configuration.
		signup.findViewById(R.id.signInDisclaimerTxt).performClick();
		WebView terms = ShadowDialog.getLatestDialog().findViewById(R.id.signupDisclaimerHtml);
		assertTrue(shadowOf(terms).getLastLoadedUrl().endsWith("/static/disclaimer/condizioniuso.html"));
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		// With an empty form, checking stops at the required name and no request is sent.
		signup.findViewById(R.id.registration_button).performClick();
		assertEquals(signup.getString(R.string.error_field_required), signup.<EditText>findViewById(R.id.name).getError().toString());

		// Once a name is entered its error clears. Here the email fails the local syntax check and
		// the confirmation does not match the password.
		fillSignup(signup, "nuovo.utente@example", "segreta1", "segreta2");
		assertNull(signup.<EditText>findViewById(R.id.name).getError());
		assertEquals(signup.getString(R.string.error_invalid_email_syntax), signup.<EditText>findViewById(R.id.email).getError().toString());
		assertEquals(signup.getString(R.string.error_password_confirm), signup.<EditText>findViewById(R.id.confirmPassword).getError().toString());

		// A trailing dot passes the local check, but the server refuses the address, as the dialog
		// below shows.
		fillSignup(signup, "nuovo.utente@example.com.", "segreta1", "segreta1");
		assertTrue(AppRun.idleUntil(() -> signup.getString(R.string.error_reset_password_invalid_address).equals(dialogText(R.id.genericDialogMsg))));
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();

		fillSignup(signup, "nuovo.utente@example.com", "segreta1", "segreta1");
		assertTrue(AppRun.idleUntil(() -> signup.getString(R.string.account_signup_ok_message).equals(dialogText(R.id.genericDialogMsg))));
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		assertTrue(signup.isFinishing());
		// SignupActivity returns result code 1600 to its caller. Row 4 of the guest drawer expects
		// the same value as the request code for SignupActivity.
		assertEquals(1600, shadowOf(signup).getResultCode());
		// The new account exists but cannot log in until its link is followed.
		assertEquals("ERROR_ACCOUNT_NOT_VALIDATED", login("nuovo.utente@example.com", "segreta1").getString("status"));

		// \S+ stops at whitespace, so the match ends where the printed token ends.
		Matcher link = Pattern.compile("http\\S+/accounts/validate\\?token=\\S+").matcher(printed.toString());
		assertTrue(link.find());
		// Following the link with a GET and no JWT validates the account, after which the same
		// login succeeds.
		assertEquals("OK", new JSONObject(HttpUtils.doGet(link.group(), null)).getString("status"));
		assertEquals("OK", login("nuovo.utente@example.com", "segreta1").getString("status"));
	}

	@Test
	public void signUpFromTheLoginScreenWithATakenEmailShowsTheDuplicationAndClosesBoth() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.registration_button).performClick();
		SignupActivity signup = AppRun.follow();
		// Makes the signup screen see LoginActivity as its caller. With that caller, both screens
		// close after the duplicate-email dialog.
		shadowOf(signup).setCallingActivity(login.getComponentName());
		fillSignup(signup, MARIO, "segreta1", "segreta1");
		assertTrue(AppRun.idleUntil(() -> signup.getString(R.string.error_email_duplication).equals(dialogText(R.id.genericDialogMsg))));
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		assertTrue(signup.isFinishing());
		// LoginActivity finishes as well once it receives the finished signup's result.
		AppRun.returnResult(login, signup);
		assertTrue(login.isFinishing());
	}

	// 3. Facebook

	@Test
	public void facebookFromTheAccountRowLogsInTheAccountLinkedToTheFacebookId() throws Exception {
		// Sets the identity before the click, so the Facebook button signs in this id.
		facebookIdentity(LUCA_FACEBOOK_ID, "luca.verdi@example.com");
		PromoxMainActivity main = guestAccount();
		main.findViewById(R.id.facebookBtn).performClick();
		// The linked account is user 3. Waiting on the stored id also waits for the Facebook login
		// to finish.
		assertTrue(AppRun.idleUntil(() -> prefs().getLong(".tUserId", -1) == 3));
		assertEquals(LUCA_FACEBOOK_ID, prefs().getString(".facebookId", null));
		assertTrue(AppRun.idleUntil(() -> main.getFragmentManager().findFragmentByTag(PromoListFragment.FRAGMENT_TAG) != null));
		assertEquals("OK", api("/accounts/preferences/getByAccountId", prefs().getString(".jwtAuth", null)).getString("status"));
	}

	@Test
	public void facebookSignUpCreatesAValidatedAccountThatTheSameIdFindsAgain() throws Exception {
		// An id the server does not know yet, so the button in signup creates a new account.
		facebookIdentity("200000000000002", "nuovo.facebook@example.com");
		PromoxMainActivity main = guestAccount();
		main.findViewById(R.id.registration_button).performClick();
		SignupActivity signup = AppRun.follow();
		signup.findViewById(R.id.facebookBtn).performClick();
		assertTrue(AppRun.idleUntil(signup::isFinishing));
		// Unlike the email signup's 1600, a Facebook signup ends with 1700, the code row 3 of the
		// guest drawer expects for LoginActivity.
		assertEquals(1700, shadowOf(signup).getResultCode());
		long id = prefs().getLong(".tUserId", -1);
		assertTrue(id > 0);
		// Asks the server directly with the same id. It must return the same user id and the first
		// name taken from the identity.
		JSONObject again = new JSONObject(HttpUtils.doPostJson(server() + "/accounts/access/facebook",
				new JSONObject().put("facebookId", "200000000000002"), null));
		assertEquals(id, again.getJSONObject("data").getJSONObject("user").getLong("id"));
		assertEquals("Nuovo", again.getJSONObject("data").getJSONObject("user").getString("name"));
	}

	@Test
	public void facebookOnTheLoginScreenNeedsTheEmailRefusesAShopAndLinksAnAccountByEmail() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// An empty email stands for a refused email permission, which the app reports without
		// logging in.
		facebookIdentity("300000000000003", "");
		login.findViewById(R.id.facebookBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> login.getString(R.string.error_facebook_permission_not_granted).equals(dialogText(R.id.genericDialogMsg))));

		// This email belongs to a shop account, which the customer app refuses. The user id check
		// confirms nothing was stored.
		facebookIdentity("300000000000003", "shop1@example.com");
		login.findViewById(R.id.facebookBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> login.getString(R.string.error_account_type_not_valide).equals(dialogText(R.id.genericDialogMsg))));
		assertEquals(-1, prefs().getLong(".tUserId", -1));

		// A new Facebook id carrying an existing user's email logs into that account, user id 1,
		// instead of creating one.
		facebookIdentity("400000000000004", MARIO);
		login.findViewById(R.id.facebookBtn).performClick();
		assertTrue(AppRun.idleUntil(login::isFinishing));
		assertEquals(1700, shadowOf(login).getResultCode());
		assertEquals(1, prefs().getLong(".tUserId", -1));
	}

	@Test
	public void facebookOnTheLoginScreenWithTheEmailOfAnUnvalidatedAccountOffersTheValidationLink() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A Facebook login with an unvalidated email leads to the same resend dialog as a password
		// login.
		facebookIdentity("500000000000005", GIULIA);
		login.findViewById(R.id.facebookBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> login.getString(R.string.error_account_not_validated, GIULIA).equals(dialogText(R.id.msg))));
	}

	// 4. Account settings

	@Test
	public void rangePositionAndAdConsentAreSavedToTheServerAndUserdetails() throws Exception {
		// Logs in through stored credentials at start and opens the account row.
		PromoxMainActivity main = account(MARIO, "password1");
		String jwt = prefs().getString(".jwtAuth", null);
		Spinner range = main.findViewById(R.id.rangeSpinner);
		assertEquals("50 Km", range.getSelectedItem().toString());
		// Index 3 saves 5000. The app stores it as a long in notifyRange and an int in
		// searchRange, so each key is read with its own getter.
		range.setSelection(3);
		// The save is asynchronous, so the test waits for the local value first and then for the
		// server copy.
		assertTrue(AppRun.idleUntil(() -> prefs().getLong(".notifyRange", 0) == 5000));
		assertEquals(5000, prefs().getInt(".searchRange", 0));
		assertTrue(AppRun.idleUntil(() -> preferences(jwt).optLong("notifyRange") == 5000));

		assertEquals(main.getString(R.string.settings_search_position, main.getString(R.string.settings_now_position)),
				main.<TextView>findViewById(R.id.position).getText().toString());
		main.findViewById(R.id.positionButton).performClick();
		// Only the started intent is checked. The map screen itself is not run.
		assertEquals(MapsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Clicking flips ad consent from its stored true to false. The toast signals that the
		// server call ended.
		main.findViewById(R.id.advDisclaimerCheck).performClick();
		assertTrue(AppRun.idleUntil(() -> main.getString(R.string.account_pref_saved_ok).equals(ShadowToast.getTextOfLatestToast())));
		// This key has no leading dot, unlike the other userdetails keys, so it is read exactly as
		// written.
		assertFalse(prefs().getBoolean("advApproval", true));
		// The login response carries the server's stored consent and confirms the change.
		assertFalse(login(MARIO, "password1").getJSONObject("data").getJSONObject("user").getBoolean("advApproval"));
	}

	@Test
	public void categoryPreferencesDialogSavesTheChoiceToTheServerAndUserdetails() throws Exception {
		savesCategoryPreferences(false);
	}

	@Test
	public void categoryPreferencesDialogSavesAfterRotation() throws Exception {
		savesCategoryPreferences(true);
	}

	/**
	 * Shared body of the two category tests. With rotate set, the dialog fragment must come back
	 * after recreation and still save.
	 */
	private void savesCategoryPreferences(boolean rotate) throws Exception {
		PromoxMainActivity main = account(MARIO, "password1");
		String jwt = prefs().getString(".jwtAuth", null);
		main.findViewById(R.id.prefCatBtn).performClick();
		// The dialog opens through a fragment tagged "preferred_category_dialog", so the test
		// waits for that tag rather than for a view.
		assertTrue(AppRun.idleUntil(() -> main.getFragmentManager().findFragmentByTag("preferred_category_dialog") != null));
		// The rotated activity is not kept. The dialog is fetched afresh afterwards in both cases.
		if (rotate)
			ShopTest.rotate(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		TableLayout table = dialog.findViewById(R.id.tableLyt);
		// Six rows, the layout of the category list the server returns.
		assertEquals(6, table.getChildCount());
		((TableRow) table.getChildAt(0)).getChildAt(0).findViewById(R.id.chk).performClick();
		dialog.findViewById(R.id.saveBtn).performClick();
		assertFalse(dialog.isShowing());
		// The local copy is checked without waiting, so Save writes it at once. The server and
		// searchAccountCategory are updated later and are waited for.
		assertTrue(new org.json.JSONArray(prefs().getString(".userPrefCategory", null)).toString().contains("{\"categoryId\":1,\"category\":\"Alimentari\",\"preferred\":false"));
		assertTrue(AppRun.idleUntil(() -> !preferences(jwt).optJSONArray("categoryList").optJSONObject(0).optBoolean("preferred")));
		assertTrue(AppRun.idleUntil(() -> prefs().getString(".searchAccountCategory", "").contains("\"preferred\":false")));
	}

	// 5. Password

	@Test
	public void changePasswordChecksTheConfirmationAndTheOldPassword() throws Exception {
		PromoxMainActivity main = account(ANNA, "password4");
		// A mismatched confirmation is caught in the dialog, which stays open, and nothing reaches
		// the server.
		Dialog dialog = passwordDialog(main, "password4", "nuova1", "nuova2");
		assertEquals(main.getString(R.string.error_password_confirm), dialog.<EditText>findViewById(R.id.confirmPassword).getError().toString());
		assertTrue(dialog.isShowing());

		// A wrong old password gets past the local checks, and the server's refusal appears as a
		// dialog message.
		passwordDialog(main, "sbagliata", "nuova1", "nuova1");
		assertTrue(AppRun.idleUntil(() -> main.getString(R.string.error_reset_password_invalid_credential).equals(dialogText(R.id.genericDialogMsg))));

		passwordDialog(main, "password4", "nuova1", "nuova1");
		assertTrue(AppRun.idleUntil(() -> main.getString(R.string.account_password_reset_ok_msg).equals(dialogText(R.id.genericDialogMsg))));
		// After the change the new password works and the old one is refused.
		assertEquals("OK", login(ANNA, "nuova1").getString("status"));
		assertEquals("ERROR_CREDENTIALS_INVALID", login(ANNA, "password4").getString("status"));
	}

	@Test
	public void changePasswordAfterRotation() throws Exception {
		PromoxMainActivity main = account(ANNA, "password4");
		main.findViewById(R.id.accountPswdResetBtn).performClick();
		// The wait ends when the dialog's old-password field exists. Its result is not asserted,
		// because the dialog is fetched after rotation.
		AppRun.idleUntil(() -> dialogText(R.id.oldPassword) != null);
		PromoxMainActivity rotated = ShopTest.rotate(main);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The fields are filled in the dialog after recreation, so the typed values do not need to
		// survive rotation.
		dialog.<EditText>findViewById(R.id.oldPassword).setText("password4");
		dialog.<EditText>findViewById(R.id.password).setText("nuova1");
		dialog.<EditText>findViewById(R.id.confirmPassword).setText("nuova1");
		dialog.findViewById(R.id.resetPasswordBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> rotated.getString(R.string.account_password_reset_ok_msg).equals(dialogText(R.id.genericDialogMsg))));
		assertEquals("OK", login(ANNA, "nuova1").getString("status"));
	}

	@Test
	public void forgottenPasswordGetsANewOneExceptForAFacebookAccount() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.<EditText>findViewById(R.id.email).setText(MARIO);
		login.findViewById(R.id.loginPswdForgotLink).performClick();
		// The forgot-password dialog opens with the email already typed on the login screen, which
		// the next assertion checks.
		AppRun.idleUntil(() -> dialogText(R.id.email) != null);
		assertEquals(MARIO, dialogText(R.id.email));
		ShadowDialog.getLatestDialog().findViewById(R.id.resetPasswordBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> login.getString(R.string.account_password_reset_ok_msg).equals(dialogText(R.id.genericDialogMsg))));
		// The new password comes from the server's printed output, captured by group(1) up to the
		// next whitespace.
		Matcher password = Pattern.compile("new password for " + MARIO + ": (\\S+)").matcher(printed.toString());
		assertTrue(password.find());
		assertEquals("OK", login(MARIO, password.group(1)).getString("status"));
		assertEquals("ERROR_CREDENTIALS_INVALID", login(MARIO, "password1").getString("status"));

		// This address belongs to the Facebook-linked account. The server refuses a reset for it,
		// and the message includes the web portal URL.
		login.<EditText>findViewById(R.id.email).setText("luca.verdi@example.com");
		login.findViewById(R.id.loginPswdForgotLink).performClick();
		AppRun.idleUntil(() -> "luca.verdi@example.com".equals(dialogText(R.id.email)));
		ShadowDialog.getLatestDialog().findViewById(R.id.resetPasswordBtn).performClick();
		String portal = login.getString(R.string.error_reset_password_invalid_user_state, login.getString(R.string.app_web_portal_url));
		assertTrue(AppRun.idleUntil(() -> portal.equals(dialogText(R.id.genericDialogMsg))));
	}

	// 6. Logout

	@Test
	public void logoutClearsTheSessionTheServerDropsTheTokenAndTheShellRestartsAsGuest() throws Exception {
		PromoxMainActivity main = account(MARIO, "password1");
		String jwt = prefs().getString(".jwtAuth", null);
		// Posts a notification first, so that logout's clearing of notifications can be seen (size
		// 0 below).
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());
		assertEquals(main.getString(R.string.common_logout_btn), main.<Button>findViewById(R.id.logoutBtn).getText().toString());
		main.findViewById(R.id.logoutBtn).performClick();
		assertTrue(AppRun.idleUntil(main::isFinishing));
		// Passing the key as the message makes a failure name the key that was left behind.
		for (String key : new String[] {".tUserId", ".email", ".password", ".name", ".jwtAuth", ".notifyRange", ".userPrefCategory", ".searchAccountCategory"})
			assertFalse(key, prefs().contains(key));
		assertEquals(0, shadowOf(notifications).size());
		// The token used before logout is now refused with "KO".
		assertEquals("KO", api("/accounts/preferences/getByAccountId", jwt).getString("status"));
		// After logout main finishes, and the next started activity is a fresh main without a
		// user.
		PromoxMainActivity guest = AppRun.follow();
		assertFalse(guest.isLogged());
	}

	// 7. Rows that need login

	@Test
	public void guestRowsThatNeedLoginOfferLoginOrSignUp() throws Exception {
		// A guest start, without opening any row first.
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		for (int row = 2; row <= 5; row++) {
			while (shadowOf(main).getNextStartedActivityForResult() != null);
			ShopTest.drawer(main, row);
			AppRun.idleUntil(() -> dialogText(R.id.loginRequiredDialogTitle) != null);
			// Row 2 has its own message, and rows 3 to 5 share the general login-required one.
			assertEquals(main.getString(row == 2 ? R.string.sale_point_preferred_list_login_required_msg : R.string.account_login_required_msg),
					dialogText(R.id.loginRequiredDialogTitle));
			// Row 3 presses sign in, row 4 presses sign up, and rows 2 and 5 press cancel.
			ShadowDialog.getLatestDialog().findViewById(row == 3 ? R.id.signInButton : row == 4 ? R.id.registration_button : R.id.cancelBtn).performClick();
			AppRun.idleUntil(() -> dialogText(R.id.loginRequiredDialogTitle) == null);
			ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
			if (row == 3 || row == 4) {
				assertEquals((row == 3 ? LoginActivity.class : SignupActivity.class).getName(), next.intent.getComponent().getClassName());
				// Request codes: 1700 starts LoginActivity and 1600 starts SignupActivity, the
				// same values the finished screens return.
				assertEquals(row == 3 ? 1700 : 1600, next.requestCode);
			} else {
				// Cancel only closes the dialog and starts nothing.
				assertNull(next);
			}
		}
		// After the dialogs the promotion list is still the current fragment.
		assertTrue(main.getFragmentManager().findFragmentByTag(PromoListFragment.FRAGMENT_TAG) != null);
	}

	// 8. Automatic login at start

	@Test
	public void aStoredUserIsLoggedInAtStart() throws Exception {
		// Stores user 4 with a JWT the server does not accept, to show that start logs in again
		// instead of reusing it.
		AppRun.storeUser(4, ANNA, "password4");
		prefs().edit().putString(".jwtAuth", "stale").commit();
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(main.getIntent().hasExtra(".tUser"));
		// The token read now must be a fresh one, because the server accepts it.
		assertEquals("OK", api("/accounts/preferences/getByAccountId", prefs().getString(".jwtAuth", null)).getString("status"));
	}

	@Test
	public void aStoredFacebookIdIsLoggedInAtStart() throws Exception {
		// Only a Facebook id and an email are stored. Start logs in through Facebook and writes
		// user id 3.
		prefs().edit().putString(".facebookId", LUCA_FACEBOOK_ID).putString(".email", "luca.verdi@example.com").commit();
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(main.getIntent().hasExtra(".tUser"));
		assertEquals(3, prefs().getLong(".tUserId", -1));
		assertTrue(main.isLogged());
	}

	@Test
	public void storedCredentialsTheServerRefusesLeadToTheLoginScreen() throws Exception {
		// The stored password is wrong, so the splash screen's automatic login fails.
		AppRun.storeUser(1, MARIO, "vecchia");
		// Starts MainActivity directly, because the failure is handled there before any main
		// screen opens.
		MainActivity splash = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertTrue(AppRun.idleUntil(() -> splash.getString(R.string.error_account_not_found).equals(dialogText(R.id.genericDialogMsg))));
		ShadowDialog.getLatestDialog().findViewById(R.id.okBtn).performClick();
		assertTrue(splash.isFinishing());
		// Confirming the dialog closes the splash screen and opens LoginActivity.
		assertTrue(AppRun.follow() instanceof LoginActivity);
	}

	// The app's screens

	/** A guest at the start, on the drawer's account row. */
	private static PromoxMainActivity guestAccount() throws Exception {
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		return accountRow(main);
	}

	/** A stored user logged in at the start, on the drawer's account row. */
	private static PromoxMainActivity account(String email, String password) throws Exception {
		// Stores user id 1 whatever the email, before the launch reads it.
		AppRun.storeUser(1, email, password);
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		return accountRow(main);
	}

	private static PromoxMainActivity accountRow(PromoxMainActivity main) {
		// Row 6 of the drawer is the account row. The wait ends once its logoutBtn exists.
		ShopTest.drawer(main, 6);
		assertTrue(AppRun.idleUntil(() -> main.findViewById(R.id.logoutBtn) != null));
		return main;
	}

	private static void signIn(LoginActivity login, String email, String password) {
		login.<EditText>findViewById(R.id.email).setText(email);
		login.<EditText>findViewById(R.id.password).setText(password);
		login.findViewById(R.id.signInButton).performClick();
	}

	/**
	 * Name and surname are always "Nuovo" and "Utente". Each call ends with the submit click, so
	 * checks that follow see that submission.
	 */
	private static void fillSignup(SignupActivity signup, String email, String password, String confirm) {
		signup.<EditText>findViewById(R.id.name).setText("Nuovo");
		signup.<EditText>findViewById(R.id.surname).setText("Utente");
		signup.<EditText>findViewById(R.id.email).setText(email);
		signup.<EditText>findViewById(R.id.password).setText(password);
		signup.<EditText>findViewById(R.id.confirmPassword).setText(confirm);
		signup.findViewById(R.id.registration_button).performClick();
	}

	/** Opens the account screen's change-password dialog, fills it in and sends it. */
	private static Dialog passwordDialog(Activity main, String old, String password, String confirm) {
		main.findViewById(R.id.accountPswdResetBtn).performClick();
		AppRun.idleUntil(() -> dialogText(R.id.oldPassword) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.<EditText>findViewById(R.id.oldPassword).setText(old);
		dialog.<EditText>findViewById(R.id.password).setText(password);
		dialog.<EditText>findViewById(R.id.confirmPassword).setText(confirm);
		dialog.findViewById(R.id.resetPasswordBtn).performClick();
		return dialog;
	}

	/** The identity the Facebook stand-in signs in; an empty email is a denied email permission. */
	private static void facebookIdentity(String id, String email) {
		// Writes the identity into the preferences file named by FacebookSdk.STAND_IN_PREFS, from
		// which the Facebook button reads id, email and names.
		RuntimeEnvironment.getApplication().getSharedPreferences(FacebookSdk.STAND_IN_PREFS, Context.MODE_PRIVATE).edit()
				.putString("id", id).putString("email", email).putString("first_name", "Nuovo").putString("last_name", "Utente").commit();
	}

	/** Text of a view in the showing dialog, or null. */
	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may already be closed, so it only counts while showing. Waits such as
		// the one after each drawer row rely on null once it closes.
		TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	private static SharedPreferences prefs() {
		// The "userdetails" file the app keeps the session in, read by almost every assertion.
		return RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
	}

	// The server's side

	private static String server() {
		Context app = RuntimeEnvironment.getApplication();
		// The API base is the server address plus the API version, both read from manifest
		// metadata.
		return PromoxUtils.getManifestMetadata(app, "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(app, "PROMOX_API_VERSION");
	}

	private static JSONObject api(String path, String jwt) {
		try {
			return new JSONObject(HttpUtils.doGet(server() + path, jwt));
		} catch (Exception e) {
			// Rethrows as an unchecked AssertionError, so api and preferences can be called inside
			// idleUntil conditions.
			throw new AssertionError(e);
		}
	}

	private static JSONObject preferences(String jwt) {
		// The preferences object under "data". The account settings tests poll it for the server's
		// copy.
		return api("/accounts/preferences/getByAccountId", jwt).optJSONObject("data");
	}

	private static JSONObject login(String email, String password) throws Exception {
		HttpParams params = new HttpParams();
		params.put("email", email);
		// Sends PromoxUtils.md5 of the plain password, so the same plain passwords used in the UI
		// work here.
		params.put("password", PromoxUtils.md5(password));
		return new JSONObject(HttpUtils.doPost(server() + "/accounts/login", params, null));
	}
}
