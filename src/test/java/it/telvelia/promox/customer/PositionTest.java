/*
 * Checks that the user's position, from GPS or from an address typed in MapsActivity, decides
 * which promotion comes first in the list, and how the buttons of the missing-GPS alert behave. A
 * Robolectric shadow replaces Geocoder, so only the name Monza resolves, to fixed coordinates. The
 * tests read the stored coordinates from the userdetails shared preferences and compare the list's
 * first row before and after each change.
 */
package it.telvelia.promox.customer;

import static it.telvelia.promox.customer.ShopTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Position: GPS or a typed address through the Geocoder (MapsActivity), and the GPS alert's answers; the lists measure from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PositionTest.GeocoderBackend.class)
public class PositionTest {

	/** The device's geocoding backend: knows Monza only. */
	@Implements(Geocoder.class)
	public static class GeocoderBackend {

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoding backend as present, as on a device that has one.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			// Any other name gets an empty list, which is how the test makes a search fail.
			List<Address> found = new ArrayList<Address>();
			// The match ignores case, so "monza" resolves too.
			if (name.equalsIgnoreCase("Monza")) {
				Address address = new Address(Locale.ITALY);
				address.setLatitude(45.5845);
				address.setLongitude(9.2744);
				found.add(address);
			}
			return found;
		}
	}

	@Rule
	public final AppRun.Server server = new AppRun.Server();
	/**
	 * The preferences file the app writes the position into, read here to check the stored
	 * latitude.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", Context.MODE_PRIVATE);

	/** First promotion row of the list, once loaded. */
	private static String firstRow(PromoxMainActivity main) {
		// The "Altre promozioni" row appearing on the screen dump is taken as the sign that the
		// list has loaded.
		AppRun.idleUntil(() -> AppRun.screen(main).contains("  row: Altre promozioni"));
		String screen = AppRun.screen(main);
		// Finds the second "  row: " line of the screen dump and returns it up to its newline.
		int start = screen.indexOf("  row: ", screen.indexOf("  row: ") + 1);
		return screen.substring(start, screen.indexOf('\n', start));
	}

	/** Switches MapsActivity to manual and searches the typed address. */
	private static void typeAddress(MapsActivity maps, String address) {
		((Switch) maps.findViewById(R.id.manualPositionSwitch)).setChecked(true);
		((EditText) maps.findViewById(R.id.location)).setText(address);
		maps.findViewById(R.id.searchBtn).performClick();
	}

	@Test
	public void manualPositionFromATypedAddressMovesTheListsAndAutomaticGoesBackToGps() throws Exception {
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		assertTrue(firstRow(main), firstRow(main).contains("Parmigiano Reggiano 24 mesi"));
		drawer(main, 6);
		main.findViewById(R.id.positionButton).performClick();
		MapsActivity maps = AppRun.follow();
		typeAddress(maps, "Nowhere");
		// The unknown address stores no position.
		assertFalse(prefs.contains(".userLocation"));
		typeAddress(maps, "Monza");
		// Monza's latitude from the shadow is stored as the string "45.5845".
		assertEquals("45.5845", prefs.getString(".userLat", null));
		maps.finish();
		drawer(main, 0);
		assertTrue(firstRow(main), firstRow(main).contains("Menu pranzo completo"));
		drawer(main, 6);
		assertTrue(AppRun.screen(main).contains("Cerca vicino a: Monza"));

		main.findViewById(R.id.positionButton).performClick();
		maps = AppRun.follow();
		((Switch) maps.findViewById(R.id.manualPositionSwitch)).setChecked(false);
		// Turning manual off goes back to the device fix, whose latitude is 45.4642.
		assertEquals("45.4642", prefs.getString(".userLat", null));
		drawer(main, 0);
		assertTrue(firstRow(main), firstRow(main).contains("Parmigiano Reggiano 24 mesi"));
	}

	@Test
	public void withoutGpsTheAlertsCancelShowsNoResultAndManualOpensTheMapForTheList() throws Exception {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider disabled, the app shows its location alert at launch.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(AppRun.screen(main).contains("Posizione non disponibile. Attiva la localizzazione."));
		// The negative answer leaves no position, so the list shows its empty-result view.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppRun.settle(200);
		assertEquals(View.VISIBLE, main.findViewById(R.id.noPromotionsFound).getVisibility());

		drawer(main, 0);
		// Going back to the promotions shows the alert again; its neutral button starts
		// MapsActivity for a result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppRun.settle(200);
		ShadowActivity.IntentForResult map = shadowOf(main).getNextStartedActivityForResult();
		// Started activities are consumed until the one with request code 6000.
		while (map.requestCode != 6000) // past the start's own
			map = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MapsActivity.class.getName(), map.intent.getComponent().getClassName());
		// The map activity is built by hand from the captured intent, since Robolectric only
		// records the start request.
		MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, map.intent).setup().get();
		typeAddress(maps, "Monza");
		maps.finish();
		// The result comes back as cancelled with no data, yet the list moves to Monza, so the
		// position comes from what the map saved rather than from this result.
		shadowOf(main).receiveResult(map.intent, Activity.RESULT_CANCELED, null);
		assertTrue(firstRow(main), firstRow(main).contains("Menu pranzo completo"));
	}
}
