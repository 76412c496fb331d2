/*
 * Drives the lock flows against the stub server: locking from a promotion's details, the server's
 * stock and availability refusals, the my-locks list with its details, renew and cancel, paging,
 * and screens left or refused while requests are pending. Each test starts the app through
 * PromotionTest's helpers and opens a details activity from a list row. It then taps buttons,
 * confirms dialog fragments found by tag, and hands the child's result back with back() before
 * reading toasts and list counts. Stock and lock state are read straight from the server through
 * api() and stock(), so the assertions check what the server holds and not only what the screen
 * shows.
 */
package it.telvelia.promox.customer;

import static it.telvelia.promox.customer.PromotionTest.api;
import static it.telvelia.promox.customer.PromotionTest.back;
import static it.telvelia.promox.customer.PromotionTest.dialog;
import static it.telvelia.promox.customer.PromotionTest.list;
import static it.telvelia.promox.customer.PromotionTest.open;
import static it.telvelia.promox.customer.PromotionTest.rows;
import static it.telvelia.promox.customer.PromotionTest.start;
import static it.telvelia.promox.customer.PromotionTest.stock;
import static it.telvelia.promox.customer.PromotionTest.text;
import static it.telvelia.promox.customer.ShopTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.util.Locale;

import it.telvelia.promox.customer.custom.PromoxUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Locking stock from the promotion details, its errors, and my locks: the list, details, renew and cancel. Mario has an
 * arranged lock (6, promotion 13) and one that expires within 30 minutes (16, promotion 14, stock 10).
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * Both ids name pull-to-refresh lists; PromotionTest.list reaches the inner ListView through
	 * them.
	 */
	private static final int PROMOS = R.id.activePromotionsListView, LOCKS = R.id.lockedPromotionsListView;

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	/** Taps Lock, picks the quantity in the confirm dialog and confirms. */
	private static NumberPicker lock(Activity details, int quantity) {
		// The picker is returned so a caller can read its maximum after confirming; for promotion
		// 1 that is 20, its available stock.
		details.findViewById(R.id.lockPromotionBtn).performClick();
		Dialog confirm = dialog(details, "confirm_lock_dialog");
		NumberPicker picker = (NumberPicker) confirm.findViewById(R.id.confirmlockDlgNumberPicker);
		// The value is set directly instead of scrolled; the stock drops that follow show this is
		// the quantity the confirm locks.
		picker.setValue(quantity);
		confirm.findViewById(R.id.confirmLockDlgOkBtn).performClick();
		return picker;
	}

	/** Taps the button of a lock's details and confirms its dialog. */
	private static void confirm(Activity details, int button, String tag) {
		details.findViewById(button).performClick();
		// Each confirmation dialog used here puts its positive button under the shared okBtn id.
		dialog(details, tag).findViewById(R.id.okBtn).performClick();
	}

	@Test
	public void lockLowersTheStockAndJoinsMyLocks() throws Exception {
		PromoxMainActivity main = start(true);
		Activity details = open(main, PROMOS, 1);
		// Promotion 1 starts with 20 in stock, so the picker offers up to 20, and locking 3 leaves
		// 17 on the server.
		assertEquals(20, lock(details, 3).getMaxValue());
		// Waits for the details screen to finish and passes its result to main before the toast is
		// read.
		back(main, details);
		assertEquals("Prenotazione eseguita", ShadowToast.getTextOfLatestToast());
		assertEquals(17, stock(1));

		drawer(main, 3);
		// The two seeded live locks plus the new one, and one row more than the locks, as in the 2
		// + 1 count with only the seeded two.
		assertEquals(3 + 1, rows(main, LOCKS).getCount());
		assertTrue(AppRun.screen(main).contains("Parmigiano Reggiano 24 mesi"));
	}

	@Test
	public void lockDialogLocksAfterRotation() throws Exception {
		PromoxMainActivity main = start(true);
		Activity details = open(main, PROMOS, 1);
		details.findViewById(R.id.lockPromotionBtn).performClick();
		dialog(details, "confirm_lock_dialog");
		// The dialog is looked up again on the recreated activity, whose fragment manager holds
		// the restored dialog.
		details = ShopTest.rotate(details);
		Dialog confirm = dialog(details, "confirm_lock_dialog");
		NumberPicker picker = (NumberPicker) confirm.findViewById(R.id.confirmlockDlgNumberPicker);
		// After recreation the picker still offers the full stock of 20.
		assertEquals(20, picker.getMaxValue());
		picker.setValue(3);
		confirm.findViewById(R.id.confirmLockDlgOkBtn).performClick();
		back(main, details);
		assertEquals("Prenotazione eseguita", ShadowToast.getTextOfLatestToast());
		assertEquals(17, stock(1));
	}

	@Test
	public void lockErrorsReachTheirDialogs() throws Exception {
		PromoxMainActivity main = start(true);
		// Three screens of promotion 9 (stock 3) opened before any lock.
		Activity first = open(main, PROMOS, 9), second = open(main, PROMOS, 9), third = open(main, PROMOS, 9);
		// The first screen takes 2 of 3, leaving 1, while the other two screens still show the
		// stock they loaded.
		lock(first, 2);
		back(main, first);
		assertEquals(1, stock(9));

		// More than is left: the dialog offers what is left and locks it.
		lock(second, 3);
		// The server refuses 3 with only 1 left, and the dialog's message carries that remaining
		// 1; its OK locks it, bringing the stock to 0.
		Dialog exceed = dialog(second, "confirm_dialog_lock_available");
		assertEquals("Puoi prenotare al massimo 1 pezzi", text(exceed, R.id.genericDialogMsg));
		exceed.findViewById(R.id.okBtn).performClick();
		assertTrue(AppRun.idleUntil(second::isFinishing));
		assertEquals(0, stock(9));

		// Nothing left.
		lock(third, 1);
		Dialog none = dialog(third, "info_dialog_lock_no_available");
		assertEquals("Prodotto esaurito", text(none, R.id.genericDialogMsg));
		none.findViewById(R.id.okBtn).performClick();
		assertTrue(third.isFinishing());
		// The out-of-stock path finishes the screen with result code 2000 for its caller.
		assertEquals(2000, shadowOf(third).getResultCode());
	}

	@Test
	public void deletedAndExpiredPromotionsCannotBeLocked() throws Exception {
		PromoxMainActivity main = start(true);
		// Liked before the shop deleted one and the other expired; the liked list still opens them.
		api("/promotions/setLike", new JSONObject().put("promotionId", 20));
		api("/promotions/setLike", new JSONObject().put("promotionId", 11));
		drawer(main, 4);
		AppRun.idleUntil(() -> main.getFragmentManager().findFragmentByTag(PreferredPromoListFragment.FRAGMENT_TAG) != null);
		// Promotion 5, which the stored user already likes, plus 20 and 11; again one row more
		// than the promotions.
		assertEquals(3 + 1, rows(main, PROMOS).getCount());

		Activity expired = open(main, PROMOS, 11);
		// The expired state is decided on the screen itself: the button is relabelled and made
		// unclickable.
		assertEquals("Scaduta", text(expired, R.id.lockPromotionBtn));
		assertFalse(expired.findViewById(R.id.lockPromotionBtn).isClickable());

		Activity deleted = open(main, PROMOS, 20);
		// The deleted promotion still opens, and only the lock request finds it gone; it uses the
		// same dialog tag as the out-of-stock case but a different message.
		lock(deleted, 1);
		Dialog gone = dialog(deleted, "info_dialog_lock_no_available");
		assertEquals("Promozione non più disponibile", text(gone, R.id.genericDialogMsg));
		gone.findViewById(R.id.okBtn).performClick();
		assertTrue(deleted.isFinishing());
	}

	@Test
	public void guestsAreAskedToLogInForLocks() throws Exception {
		PromoxMainActivity main = start(false);
		drawer(main, 3);
		// For a guest, my locks is stopped by the login dialog on the main activity itself.
		assertTrue(dialog(main, "login_required_dialog").isShowing());
	}

	@Test
	public void myLocksShowDetailsAndCancelGivesTheStockBack() throws Exception {
		PromoxMainActivity main = start(true);
		drawer(main, 3);
		// Only the live locks: the arranged and the expiring one, not the completed purchases.
		assertEquals(2 + 1, rows(main, LOCKS).getCount());
		assertTrue(AppRun.screen(main).contains("Pizza e bibita"));

		Activity details = open(main, LOCKS, 16);
		assertEquals("Cena degustazione", text(details, R.id.title));
		assertEquals("1", text(details, R.id.lockedQty));
		assertEquals("Codice: MR8E2X5W", text(details, R.id.verificationCode));
		// The expected end date is built from the server's own timestamp, using the device
		// locale's long date and short time joined by a space, the same formats the screen's text
		// must match.
		long end = api("/locks/getById?id=16", null).getJSONObject("data").getJSONObject("promotion").getLong("endTimestamp");
		assertEquals(DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(end) + " "
				+ DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(end), text(details, R.id.endDate));
		// On a live lock the lock button stays visible; the renew test shows it relabelled for
		// renewal.
		assertEquals(View.VISIBLE, details.findViewById(R.id.lockPromotionBtn).getVisibility());

		confirm(details, R.id.cancelLockPromotionBtn, "remove_lock_dialog");
		back(main, details);
		assertEquals("Prenotazione annullata", ShadowToast.getTextOfLatestToast());
		// Promotion 14 had 10 in stock; cancelling lock 16, quantity 1, gives it back, making 11.
		assertEquals(11, stock(14));
		// One live lock is left, plus the extra row.
		assertTrue(AppRun.idleUntil(() -> list(main, LOCKS).getAdapter().getCount() == 1 + 1));
	}

	@Test
	public void moreAfterAFailedMoreBringsTheNextLocks() throws Exception {
		PromoxMainActivity main = start(true);
		// Fourteen more locks on promotion 1 raise the stored user's two live locks to 16, one
		// past a page of 15.
		for (int i = 0; i < 14; i++)
			api("/locks/setLock", new JSONObject().put("promotionId", 1).put("stockQty", 1));
		drawer(main, 3);
		ListView locks = list(main, LOCKS);
		// 16 locks: a page of 15 and the "more" footer.
		assertTrue(AppRun.idleUntil(() -> locks.getAdapter() != null && ShopTest.count(locks) == 15 && locks.getFooterViewsCount() == 1));
		ShopTest.moreAfterAFailedMore(server, locks, 16);
	}

	@Test
	public void renewExtendsAnExpiringLock() throws Exception {
		PromoxMainActivity main = start(true);
		drawer(main, 3);
		Activity details = open(main, LOCKS, 16);
		assertEquals("Rinnova prenotazione", text(details, R.id.lockPromotionBtn));
		confirm(details, R.id.lockPromotionBtn, "renew_lock_dialog");
		back(main, details);
		assertEquals("Prenotazione rinnovata", ShadowToast.getTextOfLatestToast());

		JSONObject lock = api("/locks/getById?id=16", null).getJSONObject("data");
		// Renewal sets status 1 and moves the end at least 100 minutes (6,000,000 ms) past now,
		// well beyond the under-30 minutes it had left.
		assertEquals(1, lock.getJSONObject("status").getInt("status"));
		assertTrue(lock.getLong("lockEndTimestamp") > System.currentTimeMillis() + 100 * 60000L);
	}

	@Test
	public void renewOfAGoneLockAndCancelOfAnArrangedOneAreRefused() throws Exception {
		PromoxMainActivity main = start(true);
		drawer(main, 3);
		// Two screens of lock 16: cancelled in one, then renewed in the other.
		Activity stale = open(main, LOCKS, 16), other = open(main, LOCKS, 16);
		confirm(other, R.id.cancelLockPromotionBtn, "remove_lock_dialog");
		// The cancel must have finished the other screen, so the renew from the stale screen
		// reaches the server after the lock is gone.
		assertTrue(AppRun.idleUntil(other::isFinishing));
		confirm(stale, R.id.lockPromotionBtn, "renew_lock_dialog");
		// The server refuses to renew the cancelled lock, and the app reports it as expired, with
		// the promotion's title in upper case.
		Dialog expired = dialog(stale, "info_dialog_lock_expired");
		assertEquals("La prenotazione di CENA DEGUSTAZIONE è scaduta.", text(expired, R.id.genericLockDialogMsg));
		expired.findViewById(R.id.okBtn).performClick();
		// OK offers the promotion again.
		Activity promotion = AppRun.awaitNext();
		assertTrue(promotion instanceof PromoListDetailsActivity);
		assertEquals("Cena degustazione", text(promotion, R.id.title));
		// The stale screen finishes with result code 4000, while the promotion's details open in
		// its place.
		assertEquals(4000, shadowOf(stale).getResultCode());

		Activity arranged = open(main, LOCKS, 6);
		confirm(arranged, R.id.cancelLockPromotionBtn, "remove_lock_dialog");
		// Lock 6 is arranged, so the server refuses the cancel and the screen stays open behind
		// the error dialog.
		assertEquals("Acquisto già concordato: impossibile annullare", text(dialog(arranged, "dialog_lock_cancel_error"), R.id.genericDialogMsg));
		assertFalse(arranged.isFinishing());
	}

	/** Stops the server and keeps its port with one that answers nothing: requests wait until it is closed, then fail. */
	static ServerSocket silent(AppRun.Server server) throws Exception {
		// The stub is stopped first so that its port is free; the port is taken from the
		// manifest's server address.
		server.stop();
		int port = Uri.parse(PromoxUtils.getManifestMetadata(RuntimeEnvironment.getApplication(), "PROMOX_SERVER_ADDRESS")).getPort();
		// With a backlog of 50 and no accept call, connections queue without any reply until
		// close() makes them fail.
		return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	@Test
	public void leavingMyLocksWhileTheyLoadCrashesNothing() throws Exception {
		PromoxMainActivity main = start(true);
		for (boolean online : new boolean[] { true, false }) {
			drawer(main, 3);
			ListView locks = list(main, LOCKS);
			// Waits for the rows, so that the row at position 1 exists before the click.
			rows(main, LOCKS);
			// In the first pass the lock's details are answered normally; in the second, the
			// request hangs on the silent socket.
			ServerSocket slow = online ? null : silent(server);
			locks.performItemClick(locks, 1, locks.getAdapter().getItemId(1));
			drawer(main, 0); // back to the promotions before the lock's reply
			if (slow != null)
				slow.close(); // or before the request fails
			// Lets the late reply, or the failure, arrive after its screen has been left.
			AppRun.settle(1000);
		}
		ServerSocket slow = silent(server);
		drawer(main, 3); // or while the list itself is on its way
		drawer(main, 0);
		slow.close();
		AppRun.settle(1000);
		// The test passes if it gets here with main still running; an exception from a late
		// callback would surface while settling.
		assertFalse(main.isFinishing());
	}

	@Test
	public void refusedMyLocksStopLoading() throws Exception {
		PromoxMainActivity main = start(true);
		server.stop();
		server.start(); // a restarted server knows no session
		drawer(main, 3);
		// A session the server does not know shows up as the generic connection-error toast.
		assertTrue(AppRun.idleUntil(() -> "Errore di connessione al server".equals(ShadowToast.getTextOfLatestToast())));
		// After the failure the progress bar must be hidden again, not left showing.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());
	}
}
