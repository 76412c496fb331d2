package it.telvelia.promox.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.net.ServerSocket;
import java.util.Arrays;

import it.telvelia.promox.customer.entity.SalePoint;
import it.telvelia.promox.customer.service.SilentBeaconService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Beacons: SilentBeaconService, started by the Bluetooth check, ranges a shop's beacon into a notification that opens the shop window. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

	private static final String UUID = "106c966c-df79-418f-8898-0d45b71380d3";

	@Rule
	public final AppRun.Server server = new AppRun.Server();
	private Application app;
	private ServiceController<SilentBeaconService> service;
	private BeaconManager beacons;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// the beacon library's own service answers the binding, as on the device
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class),
				Robolectric.buildService(BeaconService.class).create().get().onBind(new Intent()));

		AppRun.launch(new Intent(Intent.ACTION_MAIN));
		Intent started = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(SilentBeaconService.class.getName()))
				started = i;
		service = Robolectric.buildService(SilentBeaconService.class, started).create().startCommand(0, 1);
		beacons = BeaconManager.getInstanceForApplication(app);
		assertTrue(AppRun.idleUntil(() -> !beacons.getRangedRegions().isEmpty()));
		assertEquals(UUID, beacons.getRangedRegions().iterator().next().getId1().toString());
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/** The device ranges these beacons (major, minor pairs) of the app's region; then the app has posted the expected notifications. */
	private void seen(int expected, int... majorMinor) {
		range(majorMinor);
		AppRun.idleUntil(() -> notifications().size() >= expected);
		AppRun.settle(500);
		assertEquals(expected, notifications().size());
	}

	private void range(int... majorMinor) {
		Beacon[] found = new Beacon[majorMinor.length / 2];
		for (int i = 0; i < found.length; i++)
			found[i] = new Beacon.Builder().setId1(UUID).setId2(String.valueOf(majorMinor[2 * i])).setId3(String.valueOf(majorMinor[2 * i + 1])).build();
		Region region = beacons.getRangedRegions().iterator().next();
		beacons.getRangingNotifier().didRangeBeaconsInRegion(Arrays.asList(found), region);
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void aShopsBeaconIsNotifiedOnceAndOpensTheShopWindow() throws Exception {
		seen(1, 100, 1); // iBeacon id "1001": Bottega del Duomo
		Notification notification = notifications().getAllNotifications().get(0);
		assertEquals("Benvenuto alla Bottega del Duomo: oggi Parmigiano in offerta!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		seen(1, 100, 1);

		Intent[] open = shadowOf(notification.contentIntent).getSavedIntents();
		ActivityController<ShowFragmentActivity> opened = Robolectric.buildActivity(ShowFragmentActivity.class, open[open.length - 1]).setup();
		ShowFragmentActivity window = opened.get();
		assertTrue(AppRun.idleUntil(() -> AppRun.screen(window).contains("Bottega del Duomo")));
		assertTrue(AppRun.screen(window).contains("Via Torino 12"));

		// Another screen opened over the window and closed again: back still leads to the main screen.
		opened.pause().stop().restart().start().resume();
		shadowOf(app).clearNextStartedActivities();
		window.onBackPressed();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertTrue(next != null && next.getComponent().getClassName().equals(PromoxMainActivity.class.getName()));
	}

	@Test
	public void aBeaconIsNotifiedAgainOnlyAfterLeavingRangeAndUnknownOrDeletedShopsNever() throws Exception {
		seen(1, 100, 1);
		seen(2, 100, 1, 100, 2); // Moda Buenos Aires joins
		seen(2, 100, 2); // Bottega out of range
		seen(3, 100, 1); // and back
		seen(3, 9, 9); // no shop
		seen(3, 600, 1); // deleted shop
	}

	@Test
	public void twoShopsNotificationsEachOpenTheirOwnShop() throws Exception {
		seen(2, 100, 1, 100, 2); // Bottega del Duomo and Moda Buenos Aires
		for (Notification notification : notifications().getAllNotifications()) {
			Intent[] open = shadowOf(notification.contentIntent).getSavedIntents();
			SalePoint shop = (SalePoint) open[open.length - 1].getSerializableExtra(".salePoint");
			String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
			assertTrue(text + " opens " + shop.getName(), text.contains(shop.getName()));
		}
	}

	@Test
	public void aSlowShopReplyDoesNotHoldTheScreen() throws Exception {
		range(100, 1);
		Thread.sleep(2000); // the beacon's reply is in; the shop's details are asked next, of a server that is slow to answer
		try (ServerSocket slow = LockTest.silent(server)) {
			long start = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
	}
}
