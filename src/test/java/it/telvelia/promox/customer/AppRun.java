package it.telvelia.promox.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import it.telvelia.promox.customer.custom.PromoxUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import promox.stub.StubServer;

/**
 * The host's part of a run: the stub server, a device position and Bluetooth, the looper and the
 * background work, the activities the app starts, and what the screen shows.
 */
public final class AppRun {

	public static final double LAT = 45.4642, LNG = 9.1900;

	private AppRun() {
	}

	/** The stub server, at the port of the manifest's server address. */
	public static StubServer startServer() throws Exception {
		String address = PromoxUtils.getManifestMetadata(RuntimeEnvironment.getApplication(), "PROMOX_SERVER_ADDRESS");
		return StubServer.start(Uri.parse(address).getPort());
	}

	/** Rule: the stub server and the device at LAT, LNG for each test; stop() ends the server early. */
	public static class Server extends ExternalResource {

		private StubServer server;

		@Override
		protected void before() throws Exception {
			start();
			device(LAT, LNG);
		}

		@Override
		protected void after() {
			stop();
		}

		public StubServer get() {
			return server;
		}

		public void start() throws Exception {
			server = startServer();
		}

		public void stop() {
			if (server != null)
				server.stop();
			server = null;
		}
	}

	/** A stored user: the splash signs in with the e-mail and the md5 of the password (any id > 0 asks for that). */
	public static void storeUser(long id, String email, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", Context.MODE_PRIVATE).edit().putLong(".tUserId", id)
				.putString(".email", email).putString(".password", PromoxUtils.md5(password)).commit();
	}

	/** A device with GPS at the given point and Bluetooth switched on. */
	public static void device(double lat, double lng) {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
	}

	/** Runs the main looper and waits for background work until the condition holds (10 s at most). */
	public static boolean idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits a while for background work that has no visible end. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		idleUntil(() -> System.currentTimeMillis() > end);
	}

	/** Starts the activity the app asked for last, as the system would, and shows it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow() throws ClassNotFoundException {
		Intent next = null;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			next = i;
		if (next == null)
			return null;
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		return (T) Robolectric.buildActivity(type, next).setup().get();
	}

	/** Waits until the app starts another activity, then starts it. */
	public static <T extends Activity> T awaitNext() throws ClassNotFoundException {
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return follow();
	}

	/** Gives the activity that started another for a result the result that one set on finishing. */
	public static void returnResult(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Launches the app as the launcher would: the splash, then the screen it opens. */
	public static PromoxMainActivity launch(Intent intent) throws ClassNotFoundException {
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		return awaitNext();
	}

	/** Visible texts of the activity and of its open dialogs, list rows one a line. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
		if (activity.getActionBar() != null && activity.getActionBar().getTitle() != null)
			out.append("title: ").append(activity.getActionBar().getTitle()).append('\n');
		dump(activity.getWindow().getDecorView(), out);
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) {
				out.append("-- dialog\n");
				dump(dialog.getWindow().getDecorView(), out);
			}
		if (ShadowToast.getTextOfLatestToast() != null)
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		return out.toString();
	}

	private static void dump(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View row = adapter.getView(i, null, list);
				List<String> texts = new ArrayList<String>();
				texts(row, texts);
				if (!texts.isEmpty())
					out.append("  row: ").append(String.join(" | ", texts)).append('\n');
			}
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				dump(((ViewGroup) view).getChildAt(i), out);
	}

	private static void texts(View view, List<String> texts) {
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}
}
