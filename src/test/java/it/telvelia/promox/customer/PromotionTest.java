/*
 * Tests the promotion details screen reached from the start list, and provides the static helpers
 * that LockTest imports. The helpers work as a chain. start launches the app and waits for rows,
 * and open clicks a row by entity id and returns the details activity it starts. dialog waits for
 * a tagged confirmation, and back hands a finished child's result to its parent. api, which stock
 * builds on, reads or changes server state with the stored JWT, so the assertions can check what
 * the server holds.
 */
package it.telvelia.promox.customer;

import static it.telvelia.promox.customer.ShopTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import it.telvelia.promox.customer.custom.PromoxUtils;
import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshListView;
import it.telvelia.promox.customer.entity.Promotion;
import it.telvelia.promox.customer.entity.PromotionLocked;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Promotion details from the app's start: what the screen shows, likes and the liked list, sharing, the gallery.
 * The static helpers serve LockTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	/** Starts the app as a guest or as Mario (who likes promotion 5), showing the promotions list. */
	static PromoxMainActivity start(boolean logged) throws Exception {
		// Storing the user before launch makes the app start logged in.
		if (logged)
			AppRun.storeUser(1, "mario.rossi@example.com", "password1");
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		// Waits for the rows, so callers can open one at once.
		rows(main, R.id.activePromotionsListView);
		return main;
	}

	/** The rows of a pull-to-refresh list once they are loaded. */
	static Adapter rows(Activity activity, int listId) {
		// Waits for more than one row, which with the extra row means at least one item; the
		// wait's result is ignored, so an empty list is returned as it stands once the wait ends.
		AppRun.idleUntil(() -> list(activity, listId).getAdapter() != null && list(activity, listId).getAdapter().getCount() > 1);
		return list(activity, listId).getAdapter();
	}

	static ListView list(Activity activity, int listId) {
		return ((PullToRefreshListView) activity.findViewById(listId)).getRefreshableView();
	}

	/** Taps the row of the given promotion (or lock) id and starts the details screen the app opens. */
	static <T extends Activity> T open(Activity activity, int listId, long id) throws Exception {
		ListView list = list(activity, listId);
		Adapter rows = rows(activity, listId);
		for (int i = 0; i < rows.getCount(); i++) {
			Object item = rows.getItem(i);
			// Matches either entity type, so the same helper opens promotions and locks; the id is
			// compared with the item, not the row position.
			if (item instanceof Promotion && ((Promotion) item).getId() == id || item instanceof PromotionLocked && ((PromotionLocked) item).getId() == id) {
				// performItemClick goes through the list's click listener as a tap would, with the
				// row's own item id.
				list.performItemClick(list, i, rows.getItemId(i));
				return AppRun.awaitNext();
			}
		}
		// A missing row fails the test instead of returning null.
		throw new AssertionError("no row for id " + id);
	}

	/** Gives the finished child's result back to the activity that started it. */
	static void back(Activity parent, Activity child) {
		// The child has to be finishing before its result is handed back; a child still open fails
		// here.
		assertTrue(AppRun.idleUntil(child::isFinishing));
		AppRun.returnResult(parent, child);
	}

	/** The dialog of the dialog fragment with this tag, once it shows. */
	static Dialog dialog(Activity activity, String tag) {
		// Both the fragment and its dialog are awaited, because the fragment is added before its
		// dialog is created.
		AppRun.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) != null
				&& ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
		return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Calls the stub server directly, as the logged-in app would (JSON body for a post). */
	static JSONObject api(String path, JSONObject post) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The path follows the manifest's server address and the "/1_1" prefix.
		HttpURLConnection c = (HttpURLConnection) new URL(PromoxUtils.getManifestMetadata(app, "PROMOX_SERVER_ADDRESS") + "/1_1" + path).openConnection();
		// Sends the JWT stored at login; a guest has none and sends an empty header.
		c.setRequestProperty("JWT-Auth", app.getSharedPreferences("userdetails", Context.MODE_PRIVATE).getString(".jwtAuth", ""));
		if (post != null) {
			// setDoOutput and writing the body make this a POST; without a body the request stays
			// a GET.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(post.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			// An error status throws from getInputStream before any JSON is parsed.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	static int stock(long promotionId) throws Exception {
		// The server's own count, from the stockAvailable field of the promotion's data object.
		return api("/promotions/getById?id=" + promotionId, null).getJSONObject("data").getInt("stockAvailable");
	}

	@Test
	public void detailsShowThePromotionAndAskGuestsToLogIn() throws Exception {
		PromoxMainActivity main = start(false);
		Activity details = open(main, R.id.activePromotionsListView, 1);

		assertTrue(details instanceof PromoListDetailsActivity);
		assertEquals("Parmigiano Reggiano 24 mesi", text(details, R.id.title));
		assertTrue(text(details, R.id.description).startsWith("Parmigiano Reggiano stagionato"));
		assertEquals("Alimentari", text(details, R.id.category));
		assertEquals("al kg", text(details, R.id.priceOption));
		// Prices use the Italian format, with a non-breaking space before the euro sign.
		assertEquals("18,90\u00a0€", text(details, R.id.stockPricePromo));
		assertEquals("24,90\u00a0€", text(details, R.id.stockPriceFull));
		// 18.90 against 24.90 is a cut of about 24.1%, shown as a whole percent.
		assertEquals("-24%", text(details, R.id.stockPriceDiscount));
		assertEquals("20", text(details, R.id.stockAvailable));
		// Remaining time in days and hours, with a trailing space.
		assertEquals("1 giorno 23 ore ", text(details, R.id.dateEnd));
		// The shop card: its rating (a guest sees no name or address).
		assertTrue(AppRun.screen(details).contains("4.5\n(2 voti)"));

		details.findViewById(R.id.lockPromotionBtn).performClick();
		assertTrue(dialog(details, "login_required_dialog").isShowing());
		// The guest's tap only asks for login; the stock on the server is still 20.
		assertEquals(20, stock(1));
	}

	@Test
	public void priceBadgeStockAndCountdownFollowThePromotion() throws Exception {
		PromoxMainActivity main = start(false);
		// Full price only.
		Activity details = open(main, R.id.activePromotionsListView, 2);
		assertEquals("49,00\u00a0€", text(details, R.id.stockPricePromo));
		// Without a discounted price, the full price fills the promo field and the discount stays
		// empty.
		assertEquals("", text(details, R.id.stockPriceDiscount));
		// No price: the empty badge.
		details = open(main, R.id.activePromotionsListView, 4);
		assertEquals("", text(details, R.id.stockPricePromo));
		ImageView badge = (ImageView) details.findViewById(R.id.productBadge);
		// getCreatedFromResId shows which drawable resource the badge was set from.
		assertEquals(R.drawable.product_badge_void, shadowOf(badge.getDrawable()).getCreatedFromResId());
		// Out of stock: the button says so and does nothing.
		details = open(main, R.id.activePromotionsListView, 3);
		assertEquals("Esaurita", text(details, R.id.lockPromotionBtn));
		// performClick returns false when no click listener ran, so the button does nothing.
		assertFalse(details.findViewById(R.id.lockPromotionBtn).performClick());
		// Under 30 minutes left: minutes in the lock colour.
		details = open(main, R.id.activePromotionsListView, 10);
		TextView end = (TextView) details.findViewById(R.id.dateEnd);
		// Under 30 minutes, the countdown shows minutes only.
		assertTrue(end.getText().toString().matches("\\d+ min"));
		assertEquals(details.getColor(R.color.layout_locks), end.getCurrentTextColor());
	}

	@Test
	public void likeAndUnlikeFillTheLikedList() throws Exception {
		PromoxMainActivity main = start(true);
		Activity details = open(main, R.id.activePromotionsListView, 6);
		assertEquals("Aggiungi ai preferiti", text(details, R.id.likeBtn));
		details.findViewById(R.id.likeBtn).performClick();
		back(main, details);
		assertEquals("Preferiti aggiornati", ShadowToast.getTextOfLatestToast());

		drawer(main, 4);
		AppRun.idleUntil(() -> main.getFragmentManager().findFragmentByTag(PreferredPromoListFragment.FRAGMENT_TAG) != null);
		// Promotion 5, already liked, plus 6: two items and the extra row.
		assertEquals(2 + 1, rows(main, R.id.activePromotionsListView).getCount());
		details = open(main, R.id.activePromotionsListView, 6);
		assertEquals("Rimuovi dai preferiti", text(details, R.id.likeBtn));
		details.findViewById(R.id.likeBtn).performClick();
		back(main, details);
		// Unliking leaves one item, and the list reloads when the details screen returns.
		assertTrue(AppRun.idleUntil(() -> list(main, R.id.activePromotionsListView).getAdapter().getCount() == 1 + 1));
		assertTrue(AppRun.screen(main).contains("Saldi cappotti in lana"));
		assertFalse(AppRun.screen(main).contains("Sciarpe in cashmere"));
	}

	@Test
	public void likedListMoreAfterAFailedMore() throws Exception {
		PromoxMainActivity main = start(true);
		// Liking 6 to 20 adds 15 to the one already liked, making 16 in all, one past a page.
		for (long id = 6; id <= 20; id++)
			api("/promotions/setLike", new JSONObject().put("promotionId", id));
		drawer(main, 4);
		assertTrue(AppRun.idleUntil(() -> main.getFragmentManager().findFragmentByTag(PreferredPromoListFragment.FRAGMENT_TAG) != null));
		ListView liked = ((PullToRefreshListView) main.getFragmentManager().findFragmentByTag(PreferredPromoListFragment.FRAGMENT_TAG).getView()
				.findViewById(R.id.activePromotionsListView)).getRefreshableView();
		// 16 liked promotions: a page of 15 and the "more" footer.
		assertTrue(AppRun.idleUntil(() -> liked.getAdapter() != null && ShopTest.count(liked) == 15 && liked.getFooterViewsCount() == 1));
		ShopTest.moreAfterAFailedMore(server, liked, 16);
	}

	@Test
	public void shareSendsTheServersShortLink() throws Exception {
		PromoxMainActivity main = start(false);
		Activity details = open(main, R.id.activePromotionsListView, 1);
		// The share action is fired through the shadow's options menu.
		shadowOf(details).clickMenuItem(R.id.action_share);
		// Waits for the chooser to start, since the short link comes back from the server first.
		assertTrue(AppRun.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));

		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is the title, a space, and a short link to the local stub server.
		assertTrue(shared, shared.matches("Parmigiano Reggiano 24 mesi http://localhost:\\d+/s/\\w+"));
		HttpURLConnection link = (HttpURLConnection) new URL(shared.substring(shared.indexOf("http"))).openConnection();
		// Redirects are not followed, so that the 302 and its Location header can be checked.
		link.setInstanceFollowRedirects(false);
		assertEquals(302, link.getResponseCode());
		String target = link.getHeaderField("Location");
		assertTrue(target, target.contains("/static/promozione.php?image=") && target.contains("parmigiano1.jpg")
				&& target.contains("title=Parmigiano+Reggiano+24+mesi") && target.endsWith("&idPromo=1"));
	}

	@Test
	public void imageOpensGalleryWithAPagePerImage() throws Exception {
		PromoxMainActivity main = start(false);
		Activity details = open(main, R.id.activePromotionsListView, 1);
		// The window gets focus, as on a device: the screen loads its images and makes the image tappable.
		details.onWindowFocusChanged(true);
		details.findViewById(R.id.promoImg).performClick();
		Activity gallery = AppRun.awaitNext();

		assertTrue(gallery instanceof ViewPagerActivity);
		// Promotion 1 has two images: two pages and one dot for each page.
		assertEquals(2, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals(2, ((LinearLayout) gallery.findViewById(R.id.llDots)).getChildCount());
	}

	@Test
	public void refusedLikedListStopsLoading() throws Exception {
		PromoxMainActivity main = start(true);
		server.stop();
		server.start(); // a restarted server knows no session
		drawer(main, 4);
		// A session the server does not know shows up as the generic connection-error toast.
		assertTrue(AppRun.idleUntil(() -> "Errore di connessione al server".equals(ShadowToast.getTextOfLatestToast())));
		// After the failure the progress bar must be hidden again.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());
	}
}
