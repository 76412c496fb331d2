/*
 * Drives the app's start screen under Robolectric against a local server from the AppRun.Server
 * rule, then checks what the launch stores and shows. Each test builds the launch from an intent,
 * either a plain MAIN start or a VIEW link to a promotion path. It then idles the main looper
 * until the expected dialog, activity, toast or list appears, and asserts on preferences, views
 * and started intents. Device conditions such as the Bluetooth LE feature, the adapter state, a
 * missing network or a stopped server are set on shadows before the activity is built, because the
 * checks run during setup.
 */
package it.telvelia.promox.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import it.telvelia.promox.customer.custom.ComplexPreferences;
import it.telvelia.promox.customer.entity.Promotion;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The splash (MainActivity): network and Bluetooth checks, categories and cloud name, the guest start, links, a server that is down. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * JUnit applies this rule around each test, and serverDownShowsToastAndClosesSplash stops it
	 * to make the start fail.
	 */
	@Rule
	public final AppRun.Server server = new AppRun.Server();
	/**
	 * The same application whose preferences and started-activity queue the assertions read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void guestLaunchShowsDrawerAndNearestPromotionsWithin50Km() throws Exception {
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		// The launch saves the cloud name in the "userdetails" preferences.
		assertEquals("/promox-stub", app.getSharedPreferences("userdetails", 0).getString("cloudName", null));
		String categories = ComplexPreferences.getComplexPreferences(app, "userdetails", 0).get(".categoryList");
		// The category list is stored as a JSON array string under ".categoryList", and the server
		// data yields six categories.
		assertEquals(6, new JSONArray(categories).length());

		ListView drawer = (ListView) main.findViewById(R.id.list_slidermenu);
		// Seven drawer entries are expected, with PROMOZIONI first.
		assertEquals(7, drawer.getAdapter().getCount());
		assertEquals("PROMOZIONI", ((TextView) drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.title)).getText().toString());

		ListView list = PromoListTest.list(main);
		// The list adapter is set only after an asynchronous load, so the test idles until it
		// exists.
		assertTrue(AppRun.idleUntil(() -> list.getAdapter() != null));
		PromoListFragmentAdapter rows = PromoListTest.rows(list);
		// 16 live promotions lie within 50 km of the centre: the first page holds 15, the footer offers more.
		assertEquals(15, rows.getCount());
		assertEquals(1, list.getFooterViewsCount());
		// last starts below any distance so the first row passes, and each later row must be no
		// closer, which proves the rows are sorted by ascending distance.
		long last = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			Promotion p = rows.getItem(i);
			// Distances are in metres, so 50000 is the 50 km limit.
			assertTrue(p.getDistance() >= last && p.getDistance() <= 50000);
			assertFalse(p.getTitle().startsWith("Caricabatterie") || p.getTitle().startsWith("Olio") || p.getTitle().startsWith("Cassetta"));
			last = p.getDistance();
		}
		TextView[] row = PromoListTest.texts(rows.getView(0, null, list), R.id.title, R.id.category, R.id.stockPricePromo, R.id.distance);
		assertEquals("Parmigiano Reggiano 24 mesi", row[0].getText().toString());
		assertEquals("Alimentari", row[1].getText().toString());
		// The price text uses a comma decimal and a non-breaking space before the euro sign, so a
		// plain space would not match.
		assertEquals("18,90\u00a0€", row[2].getText().toString());
		assertEquals("279 m", row[3].getText().toString());
	}

	@Test
	public void promotionLinkOpensItsDetails() throws Exception {
		// A VIEW link to /promozione/8 makes the launch open that promotion's details.
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/promozione/8")));
		// Peeking leaves the intent queued, so getNextStartedActivity can take it next.
		assertTrue(AppRun.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null));
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(PromoListDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The promotion arrives as a Serializable extra under ".tPromo".
		Promotion promotion = (Promotion) details.getSerializableExtra(".tPromo");
		assertEquals(8L, promotion.getId().longValue());
		assertEquals("Cuffie wireless", promotion.getTitle());
	}

	@Test
	public void linkToExpiredPromotionShowsNotAvailableDialog() throws Exception {
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/promozione/11")));
		// The dialog appears only after the lookup of promotion 11 completes, so the test idles
		// until its tag is found.
		assertTrue(AppRun.idleUntil(() -> main.getFragmentManager().findFragmentByTag("info_dialog_promo_not_available") != null));
		assertTrue(AppRun.screen(main).contains(app.getString(R.string.error_promo_not_available_message, "CARICABATTERIE USB-C")));
		// No activity is started, so the link to the unavailable promotion opens no details.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void bluetoothOffAsksFirstAndNoStillStarts() throws Exception {
		// The device reports Bluetooth LE with the adapter off, so setup asks to enable it before
		// going on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.enable_bluetooth), shadowOf(ask).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Declining still leads on to PromoxMainActivity, and the adapter stays off.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(AppRun.awaitNext() instanceof PromoxMainActivity);
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void noNetworkShowsSettingsAlert() throws Exception {
		// A null active network makes the splash see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.network_not_available_title), shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle(0);
		// The positive button opens Wi-Fi settings, and the null check after it proves that only
		// one activity was started.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void serverDownShowsToastAndClosesSplash() throws Exception {
		// Stopping the server before setup makes the start's request fail.
		server.stop();
		Activity splash = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertTrue(AppRun.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(app.getString(R.string.error_generic_server_connection), ShadowToast.getTextOfLatestToast());
		// After the error toast the splash finishes itself and starts nothing.
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
