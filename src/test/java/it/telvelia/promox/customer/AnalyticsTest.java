/*
 * Checks, on Robolectric against the stub server, that preferring a shop, confirming a lock and
 * liking a promotion each make the analytics tracker log an event. Each event must carry its label
 * and the custom dimensions cd1=Monza and cd2=MB. The test puts the device in Monza, stores
 * Mario's credentials, launches the app and opens promotions from the active list. After each tap,
 * sent scans the tracker's log, polled through AppRun.idleUntil.
 */
package it.telvelia.promox.customer;

import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.analytics.Tracker;

import it.telvelia.promox.customer.entity.Promotion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Location-tagged analytics: shop preference, lock and like send events with the city and district of /utils/geoloc/point. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/** Whether the tracker sent the event with Monza's city and district. */
	private static boolean sent(String label) {
		// A hit counts only when its label and both dimensions are in the same logged message.
		for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag(Tracker.class.getName()))
			if (hit.msg.contains("&el=" + label) && hit.msg.contains("&cd1=Monza") && hit.msg.contains("&cd2=MB"))
				return true;
		return false;
	}

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	/** Taps the promotion in the list and returns its details screen. */
	private static PromoListDetailsActivity open(PromoxMainActivity main, String title) throws Exception {
		ListView list = PromotionTest.list(main, R.id.activePromotionsListView);
		// The list fills asynchronously from the stub server, so this waits until it holds more
		// than two entries.
		AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// Only Promotion entries with a matching title are clicked; any other entries are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Promotion && ((Promotion) list.getAdapter().getItem(i)).getTitle().equals(title))
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
		return AppRun.awaitNext();
	}

	@Test
	public void shopPreferenceLockAndLikeSendTheCityAndDistrict() throws Exception {
		// Replaces the rule's default position (LAT, LNG), so the dimensions become Monza's.
		AppRun.device(45.5845, 9.2744); // Monza
		AppRun.storeUser(1, "mario.rossi@example.com", "password1");
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));

		PromoListDetailsActivity details = open(main, "Menu pranzo completo");
		details.findViewById(R.id.preferredLyt).performClick();
		assertTrue(AppRun.idleUntil(() -> sent("like_negozio")));
		details.findViewById(R.id.lockPromotionBtn).performClick();
		// Gives the confirm dialog time to attach before it is looked up by tag.
		AppRun.settle(200);
		((DialogFragment) details.getFragmentManager().findFragmentByTag("confirm_lock_dialog")).getDialog().findViewById(R.id.confirmLockDlgOkBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> sent("lock_promozione")));

		open(main, "Saldi cappotti in lana").findViewById(R.id.likeBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> sent("like_promozione")));
	}
}
