package it.telvelia.promox.customer;

import static it.telvelia.promox.customer.ShopTest.dialog;
import static it.telvelia.promox.customer.ShopTest.row;
import static it.telvelia.promox.customer.ShopTest.rows;
import static it.telvelia.promox.customer.ShopTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Purchase history from the app's start: the pending-feedback prompt, the history list, a
 * purchase's details, sending feedback (with the dialog's own checks) and viewing it, against the
 * stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	/** The history list (drawer row 5) of the signed-in Mario, with his three purchases. */
	static ListView history(PromoxMainActivity main) {
		ShopTest.drawer(main, 5);
		return rows(main.getWindow().getDecorView(), R.id.lockedPromotionsListView, 3);
	}

	static HistoryLockListDetailsActivity details(ListView list, int index) throws Exception {
		ShopTest.tap(list, index);
		return AppRun.awaitNext();
	}

	/** Job 5: at start a pending feedback asks to rate; OK opens the history. */
	@Test
	public void pendingFeedbackOpensHistory() throws Exception {
		PromoxMainActivity main = ShopTest.start(ShopTest.MARIO, "password1");
		View prompt = dialog(main, "info_dialog_feedback_pending");
		assertEquals("Hai acquisti da valutare. Lascia un giudizio ai negozi.", text(prompt, R.id.genericDialogMsg));
		prompt.findViewById(R.id.okBtn).performClick();
		ListView list = rows(main.getWindow().getDecorView(), R.id.lockedPromotionsListView, 3);
		assertEquals(3, ShopTest.count(list));
	}

	/** Job 5: the prompt, whose OK cannot be kept, closes when the screen rotates. */
	@Test
	public void pendingFeedbackPromptAfterRotation() throws Exception {
		PromoxMainActivity main = ShopTest.start(ShopTest.MARIO, "password1");
		dialog(main, "info_dialog_feedback_pending");
		main = ShopTest.rotate(main);
		assertNull(main.getFragmentManager().findFragmentByTag("info_dialog_feedback_pending"));
		assertTrue(ShopTest.count(rows(main.getWindow().getDecorView(), R.id.activePromotionsListView, 1)) > 0);
	}

	/** Job 5: with nothing to rate no prompt comes up. */
	@Test
	public void noPendingFeedback() throws Exception {
		PromoxMainActivity main = ShopTest.start(ShopTest.ANNA, "password4");
		ShopTest.rows(main.getWindow().getDecorView(), R.id.activePromotionsListView, 1);
		assertNull(main.getFragmentManager().findFragmentByTag("info_dialog_feedback_pending"));
	}

	/**
	 * Job 5: the history flags the purchase without feedback; its details send a score with a note;
	 * the shop's rating takes the vote, the list reloads without the flag and the details show it.
	 */
	@Test
	public void sendAndViewFeedback() throws Exception {
		PromoxMainActivity main = ShopTest.start(ShopTest.MARIO, "password1");
		ListView list = history(main);
		assertTrue(row(list, 0), row(list, 0).startsWith("Cuffie wireless|"));
		assertEquals(View.VISIBLE, alert(list, 0));
		assertEquals(View.INVISIBLE, alert(list, 1));

		HistoryLockListDetailsActivity details = details(list, 0);
		assertEquals("Codice: TX4P8L2C", text(details.getWindow().getDecorView(), R.id.verificationCode));
		assertEquals(4f, ((RatingBar) details.findViewById(R.id.customerRatingBar)).getRating(), 0);
		assertEquals("Nessun commento", text(details.getWindow().getDecorView(), R.id.customerRatingNote));
		TextView button = (TextView) details.findViewById(R.id.lockPromotionBtn);
		assertEquals("Valuta", button.getText().toString());
		button.performClick();
		View send = dialog(details, "send_feedback_dialog");
		((RatingBar) send.findViewById(R.id.ratingBar)).setRating(4);
		((Spinner) send.findViewById(R.id.feedbackSpinner)).setSelection(1);
		AppRun.settle(0);
		assertEquals("Negozio consigliato", text(send, R.id.note));
		send.findViewById(R.id.sendBtn).performClick();
		View done = dialog(details, "info_dialog_feedback_send");
		assertEquals("Giudizio inviato, grazie", text(done, R.id.genericDialogMsg));
		done.findViewById(R.id.okBtn).performClick();
		assertTrue(details.isFinishing());
		assertEquals(2000, shadowOf(details).getResultCode());

		shadowOf(main).receiveResult(details.getIntent(), 2000, null);
		assertTrue(AppRun.idleUntil(() -> alert(list, 0) == View.INVISIBLE));
		details = details(list, 0);
		button = (TextView) details.findViewById(R.id.lockPromotionBtn);
		assertEquals("Vedi giudizio", button.getText().toString());
		button.performClick();
		View view = dialog(details, "view_feedback_dialog");
		assertEquals(4f, ((RatingBar) view.findViewById(R.id.ratingBar)).getRating(), 0);
		assertEquals("Commento: Negozio consigliato", text(view, R.id.shopRatingNote));

		ShopTest.drawer(main, 1);
		ListView shops = rows(main.getWindow().getDecorView(), R.id.shopPremiumListView, 2);
		assertTrue(row(shops, 1), row(shops, 1).equals("TecnoNavigli|Via Lorenteggio 80, 20146 Milano (MI)|3.5|(2 voti)|"));
	}

	/** Job 5: when the screen rotates, the feedback dialogs keep their purchase: sending rates it, viewing shows it. */
	@Test
	public void feedbackDialogsAfterRotation() throws Exception {
		PromoxMainActivity main = ShopTest.start(ShopTest.MARIO, "password1");
		ListView list = history(main);
		HistoryLockListDetailsActivity details = details(list, 0);
		details.findViewById(R.id.lockPromotionBtn).performClick();
		dialog(details, "send_feedback_dialog");
		details = ShopTest.rotate(details);
		View send = dialog(details, "send_feedback_dialog");
		assertEquals("CUFFIE WIRELESS", text(send, R.id.promoTitle));
		((RatingBar) send.findViewById(R.id.ratingBar)).setRating(5);
		send.findViewById(R.id.sendBtn).performClick();
		assertEquals("Giudizio inviato, grazie", text(dialog(details, "info_dialog_feedback_send"), R.id.genericDialogMsg));

		details = details(list, 1);
		details.findViewById(R.id.lockPromotionBtn).performClick();
		dialog(details, "view_feedback_dialog");
		View view = dialog(ShopTest.rotate(details), "view_feedback_dialog");
		assertEquals(5f, ((RatingBar) view.findViewById(R.id.ratingBar)).getRating(), 0);
		assertEquals("Commento: Formaggio ottimo, personale gentile.", text(view, R.id.shopRatingNote));
	}

	/** Job 5: the send button waits for a score, and for a note below five stars. */
	@Test
	public void feedbackDialogChecks() throws Exception {
		PromoxMainActivity main = ShopTest.start(ShopTest.MARIO, "password1");
		HistoryLockListDetailsActivity details = details(history(main), 0);
		details.findViewById(R.id.lockPromotionBtn).performClick();
		View send = dialog(details, "send_feedback_dialog");
		View sendBtn = send.findViewById(R.id.sendBtn);
		RatingBar rating = (RatingBar) send.findViewById(R.id.ratingBar);
		TextView note = (TextView) send.findViewById(R.id.note);
		assertFalse(sendBtn.isEnabled());
		rating.setRating(5);
		assertTrue(sendBtn.isEnabled());
		rating.setRating(2);
		assertFalse(sendBtn.isEnabled());
		assertEquals("Scrivi un commento", String.valueOf(note.getError()));
		note.setText("Attesa lunga");
		assertTrue(sendBtn.isEnabled());
		rating.setRating(0);
		assertFalse(sendBtn.isEnabled());
	}

	/** Job 5: a server that lost the session refuses the history, which stops loading; leaving it while it fails crashes nothing. */
	@Test
	public void refusedHistoryStopsLoadingAndLeavingItCrashesNothing() throws Exception {
		PromoxMainActivity main = ShopTest.start(ShopTest.MARIO, "password1");
		server.stop();
		server.start(); // a restarted server knows no session
		ShopTest.drawer(main, 5);
		assertTrue(AppRun.idleUntil(() -> "Errore di connessione al server".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());

		ServerSocket slow = LockTest.silent(server);
		ShopTest.drawer(main, 5);
		ShopTest.drawer(main, 0); // left before the request fails
		slow.close();
		AppRun.settle(1000);
		assertFalse(main.isFinishing());
	}

	/** Job 5: after a failed "more" the next "more" brings the next page of purchases. */
	@Test
	public void moreAfterAFailedMoreBringsTheNextPurchases() throws Exception {
		ShopTest.reseed(server, seed -> {
			JSONArray locks = seed.getJSONArray("locks");
			for (int i = 0; i < 14; i++)
				locks.put(new JSONObject(locks.getJSONObject(0).toString()).put("id", 100 + i).put("couponCode", "P" + i));
		});
		PromoxMainActivity main = ShopTest.start(ShopTest.MARIO, "password1");
		ShopTest.drawer(main, 5);
		ListView list = rows(main.getWindow().getDecorView(), R.id.lockedPromotionsListView, 15);
		assertEquals(1, list.getFooterViewsCount());
		ShopTest.moreAfterAFailedMore(server, list, 17);
	}

	private static int alert(ListView list, int index) {
		return list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list).findViewById(R.id.ratingAlertImg).getVisibility();
	}
}
