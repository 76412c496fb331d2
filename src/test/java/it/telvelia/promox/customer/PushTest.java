/*
 * Tests push handling in Robolectric against the stub server provided by the rule, always after a
 * sign-in through AppRun. push() follows a message along its path: it broadcasts the GCM receive
 * intent, takes the service the receiver started and runs GcmIntentService on it, then counts the
 * posted notifications. latest() and openLatest() read the notification posted under
 * GcmIntentService.NOTIFY_ID and open its content intent as a fresh PromoxMainActivity. The
 * notification count is shared state that grows across calls within one test, so expected counts
 * rise from push to push.
 */
package it.telvelia.promox.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.http.HttpParams;
import it.telvelia.promox.customer.custom.http.HttpUtils;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.service.GcmIntentService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push notifications: GCM registration at start, and GCM messages through GcmBroadcastReceiver to their notifications and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Each test gets its own stub server, and server.get() reaches its state, such as the push
	 * registrations checked below.
	 */
	@Rule
	public final AppRun.Server server = new AppRun.Server();
	/**
	 * The broadcasts, started services and notifications below all go through this Robolectric
	 * application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Mario (notify range 50 km) signs in at the start. */
	private PromoxMainActivity signIn() throws Exception {
		// The registration test expects this account id, 1, as the registration's userId.
		AppRun.storeUser(1, "mario.rossi@example.com", "password1");
		return AppRun.launch(new Intent(Intent.ACTION_MAIN));
	}

	/** The device hands a GCM message to the app's receiver, and the system runs the service it starts; returns the notifications. */
	private int push(JSONObject message) {
		// The message travels as JSON text in the "message" extra, and idling the main looper lets
		// the receiver run.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message.toString()));
		shadowOf(Looper.getMainLooper()).idle();
		// Drains the queue of started services and keeps only the last one, so a later push() does
		// not see the earlier entries again; with none started, service stays null and the next
		// line throws.
		Intent service = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			service = i;
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// handleIntent runs the service's work synchronously on the test thread, so its
		// notifications exist when the count is taken.
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		// Counts every posted notification, not only this message's, e.g. the range test expects 1
		// and then 2.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	/** The notification posted last. */
	private Notification latest() {
		// Returns null when nothing is posted under NOTIFY_ID.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFY_ID);
	}

	/** Opens the last notification as the system would: the activity of its content intent. */
	private PromoxMainActivity openLatest() {
		// getSavedIntent gives the intent wrapped by the PendingIntent, so the activity receives
		// the extras the system would deliver.
		Intent intent = shadowOf(latest().contentIntent).getSavedIntent();
		return Robolectric.buildActivity(PromoxMainActivity.class, intent).setup().get();
	}

	/**
	 * price is an Object so that callers can pass 18.9 or the int 0 used for free promotions.
	 */
	private static JSONObject promoStart(long id, double lat, double lng, Object price) throws Exception {
		return new JSONObject().put("type", "PROMO_START").put("id", id).put("lat", lat).put("lng", lng).put("price", price).put("category", "Alimentari");
	}

	/**
	 * The nested promotion has id 2, which the expired-lock test expects from nextDetails().
	 */
	private static JSONObject lockMessage(String type, long lockId) throws Exception {
		return new JSONObject().put("type", type).put("lock", new JSONObject().put("id", lockId).put("couponCode", "MR7K2Q9A").put("lockedQty", 2)
				.put("promotion", new JSONObject().put("id", 2).put("title", "Cesto natalizio gourmet")));
	}

	/** The promotion of the details screen the app opens next. */
	private long nextDetails() {
		AppRun.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Consumes the queued activity, so each call sees the next one.
		return ((Promotion) shadowOf(app).getNextStartedActivity().getSerializableExtra(".tPromo")).getId();
	}

	private String latest(String key) {
		// String.valueOf turns a missing extra into "null", so the assertion fails with a message
		// instead of a NullPointerException.
		return String.valueOf(latest().extras.getCharSequence(key));
	}

	@Test
	public void registrationAtStartStoresTheIdOnTheServer() throws Exception {
		String deviceId = "device-of-mario";
		// Set before sign-in, so the registration is stored on the server under this key.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		signIn();
		assertTrue(AppRun.idleUntil(() -> server.get().pushRegistration(deviceId) != null));
		JSONObject registration = server.get().pushRegistration(deviceId);
		assertEquals(1, registration.getLong("userId"));
		assertEquals("GCM", registration.getString("pushService"));
		// Waits until the app's stored registration id matches the one the server received.
		assertTrue(AppRun.idleUntil(() -> app.getSharedPreferences(PromoxMainActivity.class.getName(), Context.MODE_PRIVATE)
				.getString("registration_id", "").equals(registration.optString("regId"))));
	}

	@Test
	public void promoStartNearbyIsNotifiedAndOpensTheDetails() throws Exception {
		signIn();
		assertEquals(1, push(promoStart(1, 45.466, 9.1925, 18.9)));
		assertEquals("Nuova promozione vicino a te", latest(Notification.EXTRA_TEXT));
		openLatest();
		assertEquals(1, nextDetails());
	}

	@Test
	public void promoStartFollowsTheNotifyRangeAndTheFreeLimit() throws Exception {
		signIn();
		// 50 km range: a paid one 80 km away and a free one 15 km away are not notified, a free one nearby is
		assertEquals(0, push(promoStart(18, 45.5416, 10.2118, 89.0)));
		assertEquals(0, push(promoStart(12, 45.5845, 9.2744, 0)));
		assertEquals(1, push(promoStart(4, 45.466, 9.1925, 0)));
		// no range limit: the paid one 80 km away is notified; a general alert never is
		app.getSharedPreferences("userdetails", Context.MODE_PRIVATE).edit().putLong(".notifyRange", 0).commit();
		assertEquals(2, push(promoStart(18, 45.5416, 10.2118, 89.0)));
		assertEquals(2, push(new JSONObject().put("type", "GENERIC_ALERT").put("message", "hello")));
	}

	@Test
	public void promoStartOfAnEndedPromotionOpensTheNotAvailableDialog() throws Exception {
		signIn();
		push(promoStart(11, 45.44, 9.15, 35.0));
		PromoxMainActivity main = openLatest();
		assertTrue(AppRun.idleUntil(() -> AppRun.screen(main).contains("La promozione CARICABATTERIE USB-C non è più disponibile")));
		assertTrue(AppRun.screen(main).contains("Nuova promozione"));
	}

	@Test
	public void lockExpiringIsNotifiedAndItsDialogRenewsTheLock() throws Exception {
		signIn();
		// The JWT stored at sign-in is reused to call the server directly, outside the app.
		String token = app.getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString(".jwtAuth", null);
		HttpParams lock = new HttpParams();
		lock.put("accountId", 1L);
		lock.put("promotionId", 2L);
		lock.put("stockQty", 2);
		String api = PromoxUtils.getManifestMetadata(app, "PROMOX_SERVER_ADDRESS") + PromoxUtils.getManifestMetadata(app, "PROMOX_API_VERSION");
		// Creates a real lock on the stub server, so LOCK_EXPIRING refers to a lock that exists;
		// the API base is the manifest's address followed by its version.
		long lockId = new JSONObject(HttpUtils.doPost(api + "/locks/setLock", lock, token)).getJSONObject("data").getLong("id"); // an active lock

		push(lockMessage("LOCK_EXPIRING", lockId));
		// The title comes from the payload's promotion title, shown in upper case.
		assertEquals("CESTO NATALIZIO GOURMET", latest(Notification.EXTRA_TITLE));
		assertEquals("Una prenotazione sta per scadere", latest(Notification.EXTRA_TEXT));

		PromoxMainActivity main = openLatest();
		assertTrue(AppRun.screen(main).contains("Rinnovare la prenotazione di CESTO NATALIZIO GOURMET (2 pz, codice MR7K2Q9A)?"));
		// The lock list sits beneath the renew dialog.
		assertTrue(main.getFragmentManager().findFragmentByTag(LockListFragment.FRAGMENT_TAG) != null);
		((DialogFragment) main.getFragmentManager().findFragmentByTag("renew_lock_dialog")).getDialog().findViewById(R.id.okBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> AppRun.screen(main).contains("toast: Prenotazione eseguita")));
	}

	@Test
	public void lockExpiredAndArrangedOpenTheirDialogs() throws Exception {
		signIn();
		push(lockMessage("LOCK_EXPIRED", 6));
		PromoxMainActivity expired = openLatest();
		assertTrue(AppRun.screen(expired).contains("La prenotazione di CESTO NATALIZIO GOURMET è scaduta."));
		((DialogFragment) expired.getFragmentManager().findFragmentByTag("info_dialog_lock_expired")).getDialog().findViewById(R.id.okBtn).performClick();
		// The expired dialog's OK opens the details of promotion 2 from the payload.
		assertEquals(2, nextDetails());

		push(lockMessage("LOCK_ARRANGED", 6));
		// openLatest() builds a new activity for the second notification, separate from the first.
		PromoxMainActivity arranged = openLatest();
		assertTrue(AppRun.screen(arranged).contains("Il negozio ha confermato l'acquisto di CESTO NATALIZIO GOURMET."));
	}
}
