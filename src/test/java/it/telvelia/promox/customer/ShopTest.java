package it.telvelia.promox.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshListView;
import it.telvelia.promox.customer.custom.view.viewpager.CustomPremiumViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shops from the app's start: the premium list with its category filter and paging, the shop
 * window (details, carousel, preferred, feedback list), the preferred list, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

	static final String MARIO = "mario.rossi@example.com", ANNA = "anna.neri@example.com";

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	interface Edit {
		void apply(JSONObject seed) throws Exception;
	}

	/** Restarts the stub server on a copy of the seed changed by the given edit. */
	private void reseed(Edit edit) throws Exception {
		reseed(server, edit);
	}

	static void reseed(AppRun.Server server, Edit edit) throws Exception {
		server.stop();
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), "UTF-8"));
		edit.apply(seed);
		Path file = Files.createTempFile("seed", ".json");
		Files.write(file, seed.toString().getBytes("UTF-8"));
		System.setProperty("promox.stub.seed", file.toString());
		try {
			server.start();
		} finally {
			System.clearProperty("promox.stub.seed");
		}
	}

	/** Launches the app; with an e-mail, the splash signs in with it and the password. */
	static PromoxMainActivity start(String email, String password) throws Exception {
		if (email != null)
			AppRun.storeUser(1, email, password);
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		assertNotNull(main);
		return main;
	}

	/** Taps a drawer row. */
	static void drawer(PromoxMainActivity main, int row) {
		ListView menu = (ListView) main.findViewById(R.id.list_slidermenu);
		menu.performItemClick(null, row, row);
		AppRun.settle(0);
	}

	/** The list of the pull-to-refresh view with the given id, once it shows at least n rows. */
	static ListView rows(View root, int id, int n) {
		assertTrue(AppRun.idleUntil(() -> root.findViewById(id) != null));
		ListView list = ((PullToRefreshListView) root.findViewById(id)).getRefreshableView();
		assertTrue(AppRun.idleUntil(() -> list.getAdapter() != null && count(list) >= n));
		return list;
	}

	/** Data rows: all rows but the pull-to-refresh header and the footer, if any. */
	static int count(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The text of a data row (0 = first item). */
	static String row(ListView list, int index) {
		StringBuilder out = new StringBuilder();
		texts(list.getAdapter().getView(index + list.getHeaderViewsCount(), null, list), out);
		return out.toString();
	}

	static void texts(View view, StringBuilder out) {
		if (view instanceof TextView)
			out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
	}

	/** The "more" button of the list's footer. */
	static View footer(ListView list) {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.addMoreButton);
	}

	static void tap(ListView list, int index) {
		int position = index + list.getHeaderViewsCount();
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
	}

	static void longPress(ListView list, int index) {
		int position = index + list.getHeaderViewsCount();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position));
	}

	/** The view of the dialog fragment shown under the tag (also by a nested fragment), once it is there. */
	static View dialog(Activity activity, String tag) {
		assertTrue(tag, AppRun.idleUntil(() -> {
			DialogFragment f = find(activity.getFragmentManager(), tag);
			return f != null && f.getDialog() != null && f.getDialog().isShowing();
		}));
		return find(activity.getFragmentManager(), tag).getDialog().getWindow().getDecorView();
	}

	static DialogFragment find(FragmentManager fm, String tag) {
		if (fm.findFragmentByTag(tag) != null)
			return (DialogFragment) fm.findFragmentByTag(tag);
		for (Fragment f : fm.getFragments())
			if (find(f.getChildFragmentManager(), tag) != null)
				return find(f.getChildFragmentManager(), tag);
		return null;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** A "more" that fails gives the footer button back; the next "more" brings the list to that many rows. */
	static void moreAfterAFailedMore(AppRun.Server server, ListView list, int rows) {
		server.get().unavailable = true;
		footer(list).performClick();
		assertTrue(AppRun.idleUntil(() -> footer(list).getVisibility() == View.VISIBLE));
		server.get().unavailable = false;
		footer(list).performClick();
		assertTrue(AppRun.idleUntil(() -> count(list) == rows));
	}

	/** Rotation: the system recreates the activity and its fragments from their saved state; gives the new activity. */
	static <T extends Activity> T rotate(T activity) {
		ActivityController<T> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
		controller.recreate();
		AppRun.settle(0);
		return controller.get();
	}

	/** Job 1: the premium shops near the position, nearest first; the search icon filters them by category. */
	@Test
	public void premiumShopsFilteredByCategory() throws Exception {
		PromoxMainActivity main = start(null, null);
		drawer(main, 1);
		ListView list = rows(main.getWindow().getDecorView(), R.id.shopPremiumListView, 1);
		// Only the premium ones (1, 3, 5): not Moda Buenos Aires nor Trattoria Villa Reale, also in range.
		assertEquals(3, count(list));
		assertTrue(row(list, 0), row(list, 0).contains("Bottega del Duomo"));
		assertTrue(row(list, 1), row(list, 1).contains("TecnoNavigli"));
		assertTrue(row(list, 2), row(list, 2).contains("Benessere Città Alta"));

		shadowOf(main).clickMenuItem(R.id.action_search);
		View filter = dialog(main, "search_dialog");
		filter.findViewById(R.id.chkAll).performClick();
		ListView categories = (ListView) filter.findViewById(R.id.categorySearchList);
		categories.performItemClick(null, 2, 2); // Elettronica
		filter.findViewById(R.id.okBtn).performClick();
		AppRun.settle(0);
		assertEquals("3", SalePointPremiumListFragment.queryCategory);
		ListView filtered = rows(main.getWindow().getDecorView(), R.id.shopPremiumListView, 1);
		assertEquals(1, count(filtered));
		assertTrue(row(filtered, 0), row(filtered, 0).contains("TecnoNavigli"));
	}

	/** Job 1: a full page keeps the footer; "more" appends the next page and drops it, also after a failed "more". */
	@Test
	public void premiumShopsFooterPaging() throws Exception {
		reseed(seed -> {
			JSONArray shops = seed.getJSONArray("salePoints");
			for (int i = 0; i < 20; i++)
				shops.put(new JSONObject(shops.getJSONObject(0).toString()).put("id", 100 + i).put("name", "Negozio " + i)
						.put("addressLat", 45.47 + i * 0.001).put("iBeaconId", "x" + i));
		});
		PromoxMainActivity main = start(null, null);
		drawer(main, 1);
		ListView list = rows(main.getWindow().getDecorView(), R.id.shopPremiumListView, 15);
		assertEquals(15, count(list));
		assertEquals(1, list.getFooterViewsCount());
		moreAfterAFailedMore(server, list, 23);
		assertEquals(0, list.getFooterViewsCount());
	}

	/** Opens the shop window of the premium list's row (drawer row 1). */
	static ShowFragmentActivity window(PromoxMainActivity main, int index) throws Exception {
		drawer(main, 1);
		tap(rows(main.getWindow().getDecorView(), R.id.shopPremiumListView, index + 1), index);
		ShowFragmentActivity window = AppRun.awaitNext();
		assertNotNull(window);
		return window;
	}

	static CustomPremiumViewPager carousel(Activity window, int n) {
		CustomPremiumViewPager pager = (CustomPremiumViewPager) window.findViewById(R.id.viewPager);
		assertTrue(AppRun.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() >= n));
		return pager;
	}

	/** Job 2: the shop window shows the shop; the heart adds and removes it; a promotion opens its details. */
	@Test
	public void shopWindow() throws Exception {
		ShowFragmentActivity window = window(start(ANNA, "password4"), 0);
		View root = window.getWindow().getDecorView();
		assertEquals("Bottega del Duomo", text(root, R.id.lblTitleBar));
		assertEquals("Via Torino 12, 20123 Milano (MI)", text(root, R.id.salePointAddress));
		assertEquals("4.5", text(root, R.id.shopRatingAverage));
		assertEquals("(2 voti)", text(root, R.id.shopRatingVotes));
		CustomPremiumViewPager pager = carousel(window, 4);
		assertEquals(4, pager.getAdapter().getCount());

		View heart = root.findViewById(R.id.preferredImg);
		assertFalse(heart.isSelected());
		root.findViewById(R.id.preferredLyt).performClick();
		assertTrue(AppRun.idleUntil(heart::isSelected));
		assertEquals(8200, shadowOf(window).getResultCode());
		root.findViewById(R.id.preferredLyt).performClick();
		assertTrue(AppRun.idleUntil(() -> !heart.isSelected()));

		View page = pager.getChildAt(0);
		String title = text(page, R.id.title);
		page.performClick();
		PromoListDetailsActivity details = AppRun.awaitNext();
		assertNotNull(details);
		assertTrue(AppRun.screen(details), AppRun.screen(details).contains(title));
	}

	/** Job 2: swiping out past the carousel's last promotion loads the next page and moves on to it. */
	@Test
	public void carouselPaging() throws Exception {
		ShowFragmentActivity window = twoPageShopWindow();
		CustomPremiumViewPager pager = carousel(window, 15);
		assertEquals(15, pager.getAdapter().getCount());
		pager.setCurrentItem(14, false);
		swipeOut(pager, 0);
		assertTrue(AppRun.idleUntil(() -> pager.getAdapter().getCount() == 20));
		assertEquals(15, pager.getCurrentItem());
	}

	/** Job 2: the shop window, as carousel or as plain list, shows its shop again after a rotation (a guest without GPS: nothing is fetched). */
	@Test
	public void shopWindowRotated() throws Exception {
		ShowFragmentActivity window = window(start(null, null), 0);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("Bottega del Duomo", text(rotate(window).getWindow().getDecorView(), R.id.lblTitleBar));

		Intent plain = new Intent(window.getIntent()).putExtra("fragmentTag", ShowFragmentActivity.FragmentType.SALE_POINT_PROMO_LIST);
		ShowFragmentActivity list = Robolectric.buildActivity(ShowFragmentActivity.class, plain).setup().get();
		assertEquals("Bottega del Duomo", text(rotate(list).getWindow().getDecorView(), R.id.lblTitleBar));
	}

	/** Job 2: a next page that fails to come (server down) comes at the next swipe or "more", carousel and plain list alike. */
	@Test
	public void nextPageAfterAFailure() throws Exception {
		ShowFragmentActivity window = twoPageShopWindow();
		CustomPremiumViewPager pager = carousel(window, 15);
		pager.setCurrentItem(14, false);
		server.get().unavailable = true;
		int toasts = ShadowToast.shownToastCount();
		swipeOut(pager, 0);
		assertTrue(AppRun.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 1));
		server.get().unavailable = false;
		swipeOut(pager, 20);
		assertTrue(AppRun.idleUntil(() -> pager.getAdapter().getCount() == 20));

		Intent plain = new Intent(window.getIntent()).putExtra("fragmentTag", ShowFragmentActivity.FragmentType.SALE_POINT_PROMO_LIST);
		View root = Robolectric.buildActivity(ShowFragmentActivity.class, plain).setup().get().getWindow().getDecorView();
		ListView list = rows(root, R.id.activePromotionsListView, 15);
		moreAfterAFailedMore(server, list, 20);
	}

	/** The first shop window, opened by Anna, after 16 promotions are added to the seed so that it has a second page. */
	private ShowFragmentActivity twoPageShopWindow() throws Exception {
		reseed(seed -> {
			JSONArray promotions = seed.getJSONArray("promotions");
			for (int i = 0; i < 16; i++)
				promotions.put(new JSONObject(promotions.getJSONObject(0).toString()).put("id", 100 + i).put("expiresInHours", 50 + i));
		});
		return window(start(ANNA, "password4"), 0);
	}

	/** A leftward swipe on the carousel starting at the given event time. */
	private static void swipeOut(CustomPremiumViewPager pager, long time) {
		pager.onInterceptTouchEvent(MotionEvent.obtain(0, time, MotionEvent.ACTION_DOWN, 300, 10, 0));
		pager.onInterceptTouchEvent(MotionEvent.obtain(0, time + 10, MotionEvent.ACTION_MOVE, 100, 10, 0));
	}

	/** Job 2: a guest sees no promotions and gets the login prompt from the heart. */
	@Test
	public void shopWindowAsGuest() throws Exception {
		ShowFragmentActivity window = window(start(null, null), 0);
		View root = window.getWindow().getDecorView();
		assertTrue(AppRun.idleUntil(() -> text(root, R.id.noPromotionsFound).equals("Accedi per vedere le promozioni del negozio.")));
		root.findViewById(R.id.preferredLyt).performClick();
		View login = dialog(window, "login_required_dialog");
		assertEquals("Accedi per aggiungere il negozio ai preferiti.", text(login, R.id.loginRequiredDialogTitle));
	}

	/** Job 2: a shop deleted after the list was shown gets the "shop deleted" dialog, and the list reloads without it. */
	@Test
	public void deletedShop() throws Exception {
		PromoxMainActivity main = start(null, null);
		drawer(main, 1);
		ListView list = rows(main.getWindow().getDecorView(), R.id.shopPremiumListView, 3);
		reseed(seed -> seed.getJSONArray("salePoints").getJSONObject(0).put("status", -1));
		tap(list, 0);
		View deleted = dialog(main, "dialod_sale_point_premium_deleted");
		assertEquals("Il negozio non esiste più", text(deleted, R.id.genericDialogMsg));
		assertTrue(AppRun.idleUntil(() -> count(list) == 2));
		assertFalse(row(list, 0).contains("Bottega del Duomo"));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Job 4: the shop's rating opens the feedback customers left, newest first. */
	@Test
	public void shopFeedbackList() throws Exception {
		ShowFragmentActivity window = window(start(null, null), 0);
		window.findViewById(R.id.shopRatingLayout).performClick();
		View dialog = dialog(window, "feedback_list_dialog");
		assertEquals("Bottega del Duomo", text(dialog, R.id.feedbackListSalePoint));
		ListView list = (ListView) dialog.findViewById(R.id.feedbackList);
		assertTrue(AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertTrue(row(list, 0), row(list, 0).startsWith("Parmigiano Reggiano 24 mesi - ") && row(list, 0).endsWith("Commento: Tutto bene.|"));
		assertTrue(row(list, 1), row(list, 1).contains("Commento: Formaggio ottimo, personale gentile."));
	}

	/** Job 4: the feedback list, opened from a promotion's shop, is shown again for that shop when the screen rotates. */
	@Test
	public void shopFeedbackListAfterRotation() throws Exception {
		Activity details = PromotionTest.open(start(null, null), R.id.activePromotionsListView, 1);
		details.findViewById(R.id.shopRatingLayout).performClick();
		dialog(details, "feedback_list_dialog");
		View dialog = dialog(rotate(details), "feedback_list_dialog");
		assertEquals("Bottega del Duomo", text(dialog, R.id.feedbackListSalePoint));
		ListView list = (ListView) dialog.findViewById(R.id.feedbackList);
		assertTrue(AppRun.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
		assertTrue(row(list, 0), row(list, 0).endsWith("Commento: Tutto bene.|"));
	}

	/** Job 4: without the server the feedback list closes with the connection error. */
	@Test
	public void shopFeedbackListOffline() throws Exception {
		ShowFragmentActivity window = window(start(null, null), 0);
		server.stop();
		window.findViewById(R.id.shopRatingLayout).performClick();
		assertTrue(AppRun.idleUntil(() -> window.getFragmentManager().findFragmentByTag("feedback_list_dialog") == null));
		assertEquals("Errore di connessione al server", ShadowToast.getTextOfLatestToast());
	}

	/** Jobs 2 and 4: the shop window rotated while its feedback list loads, the server failing after, crashes nothing. */
	@Test
	public void shopWindowRotatedWhileItLoads() throws Exception {
		ShowFragmentActivity window = window(start(ANNA, "password4"), 0);
		carousel(window, 4);
		ServerSocket slow = LockTest.silent(server);
		window.findViewById(R.id.shopRatingLayout).performClick();
		dialog(window, "feedback_list_dialog");
		ShowFragmentActivity rotated = rotate(window);
		slow.close(); // both fail after the rotation
		assertTrue(AppRun.idleUntil(() -> rotated.getFragmentManager().findFragmentByTag("feedback_list_dialog") == null));
		assertFalse(rotated.isFinishing());
	}

	/** Job 3: the preferred shops; a tap opens the shop window; a long press removes one after confirmation. */
	@Test
	public void preferredShops() throws Exception {
		PromoxMainActivity main = start(MARIO, "password1");
		drawer(main, 2);
		View root = main.getWindow().getDecorView();
		ListView list = rows(root, R.id.salePointListView, 1);
		assertEquals(1, count(list));
		assertTrue(row(list, 0), row(list, 0).contains("Bottega del Duomo"));

		tap(list, 0);
		ShowFragmentActivity window = AppRun.awaitNext();
		assertTrue(window.findViewById(R.id.preferredImg).isSelected());

		longPress(list, -1); // the pull-to-refresh header: no menu
		AppRun.settle(0);
		assertEquals(null, find(main.getFragmentManager(), "dialod_sale_point_menu_option"));
		longPress(list, 0);
		((ListView) dialog(main, "dialod_sale_point_menu_option").findViewById(R.id.menuOptionList)).performItemClick(null, 0, 0);
		View confirm = dialog(main, "dialod_delete_sale_point_preferred_confirm");
		assertEquals("Togliere Bottega del Duomo dai negozi preferiti?", text(confirm, R.id.genericDialogMsg));
		confirm.findViewById(R.id.okBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> count(list) == 0));
		assertEquals(View.VISIBLE, root.findViewById(R.id.noPromotionsFound).getVisibility());
		assertEquals("Nessun negozio preferito.", text(root, R.id.noPromotionsFound));
	}

	/** Jobs 1 and 3: rotated, the category filter (its listeners gone) closes, and a preferred shop's menu still removes that shop. */
	@Test
	public void shopDialogsAfterRotation() throws Exception {
		PromoxMainActivity main = start(MARIO, "password1");
		drawer(main, 1);
		rows(main.getWindow().getDecorView(), R.id.shopPremiumListView, 1);
		shadowOf(main).clickMenuItem(R.id.action_search);
		dialog(main, "search_dialog");
		PromoxMainActivity rotated = rotate(main);
		assertEquals(null, find(rotated.getFragmentManager(), "search_dialog"));

		drawer(rotated, 2);
		longPress(rows(rotated.getWindow().getDecorView(), R.id.salePointListView, 1), 0);
		dialog(rotated, "dialod_sale_point_menu_option");
		PromoxMainActivity again = rotate(rotated);
		View menu = dialog(again, "dialod_sale_point_menu_option");
		assertEquals("Bottega del Duomo", text(menu, R.id.salePointMenuOptDlgTitle));
		((ListView) menu.findViewById(R.id.menuOptionList)).performItemClick(null, 0, 0);
		dialog(again, "dialod_delete_sale_point_preferred_confirm").findViewById(R.id.okBtn).performClick();
		ListView list = rows(again.getWindow().getDecorView(), R.id.salePointListView, 0);
		assertTrue(AppRun.idleUntil(() -> count(list) == 0));
	}

	/** Job 3: after a failed "more" the next one brings the second page of preferred shops. */
	@Test
	public void preferredShopsMoreAfterFailure() throws Exception {
		reseed(seed -> {
			JSONArray shops = seed.getJSONArray("salePoints");
			for (int i = 0; i < 15; i++) {
				shops.put(new JSONObject(shops.getJSONObject(0).toString()).put("id", 100 + i).put("name", "Negozio " + i).put("iBeaconId", "x" + i));
				seed.getJSONArray("preferred").put(new JSONObject().put("accountId", 1).put("salePointId", 100 + i));
			}
		});
		PromoxMainActivity main = start(MARIO, "password1");
		drawer(main, 2);
		ListView list = rows(main.getWindow().getDecorView(), R.id.salePointListView, 15);
		moreAfterAFailedMore(server, list, 16);
	}

	/** Job 3: a preferred shop that was deleted offers its removal instead of the shop window. */
	@Test
	public void deletedPreferredShop() throws Exception {
		reseed(seed -> seed.getJSONArray("preferred").put(new JSONObject().put("accountId", 1).put("salePointId", 7)));
		PromoxMainActivity main = start(MARIO, "password1");
		drawer(main, 2);
		ListView list = rows(main.getWindow().getDecorView(), R.id.salePointListView, 2);
		tap(list, 1);
		View confirm = dialog(main, "dialod_sale_point_preferred_confirm");
		assertEquals("Il negozio Ortofrutta Porta Romana non esiste più. Toglierlo dai preferiti?", text(confirm, R.id.genericDialogMsg));
		confirm.findViewById(R.id.okBtn).performClick();
		assertTrue(AppRun.idleUntil(() -> count(list) == 1));
		assertTrue(row(list, 0).contains("Bottega del Duomo"));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Jobs 3 and 5: a guest's preferred shops and history rows open the login prompt instead. */
	@Test
	public void guestDrawerRows() throws Exception {
		PromoxMainActivity main = start(null, null);
		drawer(main, 2);
		assertEquals("Accedi per vedere i tuoi negozi preferiti.", text(dialog(main, "login_required_dialog"), R.id.loginRequiredDialogTitle));
		dialog(main, "login_required_dialog").findViewById(R.id.cancelBtn).performClick();
		AppRun.settle(0);
		drawer(main, 5);
		assertEquals("Per usare questa funzione accedi o registrati.", text(dialog(main, "login_required_dialog"), R.id.loginRequiredDialogTitle));
		assertEquals(null, main.getFragmentManager().findFragmentByTag(HistoryLockListFragment.FRAGMENT_TAG));
	}

	/** Job 3: a server that lost the session refuses the preferred shops; the list stops loading and says so. */
	@Test
	public void refusedPreferredShopsStopLoading() throws Exception {
		PromoxMainActivity main = start(MARIO, "password1");
		server.stop();
		server.start(); // a restarted server knows no session
		drawer(main, 2);
		assertTrue(AppRun.idleUntil(() -> "Errore di connessione al server".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());
	}

	/** Job 3: leaving the preferred shops while the list or a shop loads, with the reply after leaving or the server gone, crashes nothing. */
	@Test
	public void leavingPreferredShopsWhileTheyLoad() throws Exception {
		PromoxMainActivity main = start(MARIO, "password1");
		ListView menu = (ListView) main.findViewById(R.id.list_slidermenu);
		for (boolean online : new boolean[] { true, false }) {
			drawer(main, 2);
			ListView list = rows(main.getWindow().getDecorView(), R.id.salePointListView, 1);
			ServerSocket slow = online ? null : LockTest.silent(server);
			tap(list, 0); // a shop
			menu.performItemClick(null, 2, 2); // the list afresh
			menu.performItemClick(null, 1, 1); // then the premium shops, before any reply
			if (slow != null)
				slow.close();
			AppRun.settle(1000);
		}
		assertFalse(main.isFinishing());
	}
}
