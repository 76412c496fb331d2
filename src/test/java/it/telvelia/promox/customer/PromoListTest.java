/*
 * Tests the guest's promotion list: the first page and footer paging, pull to refresh after the
 * device moves, distance formatting, the search filters stored in preferences, an account with no
 * preferred category, and a position with no promotions in range. list() takes the inner ListView
 * out of the list fragment's pull-to-refresh view. rows() unwraps the HeaderViewListAdapter that
 * ListView puts around the app's adapter, so items and counts leave out the header and footer
 * rows.
 */
package it.telvelia.promox.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.telvelia.promox.customer.custom.pulltorefreshlistview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guest's promotion list: paging from the footer, pull to refresh, the filters it sends, an empty answer. */
@RunWith(RobolectricTestRunner.class)
public class PromoListTest {

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	static ListView list(PromoxMainActivity main) {
		View root = main.getFragmentManager().findFragmentByTag(PromoListFragment.FRAGMENT_TAG).getView();
		// The refreshable view is the ListView inside the pull-to-refresh container.
		return ((PullToRefreshListView) root.findViewById(R.id.activePromotionsListView)).getRefreshableView();
	}

	static PromoListFragmentAdapter rows(ListView list) {
		// ListView wraps its adapter once headers or footers are added; the wrapped adapter holds
		// only the promotions.
		return (PromoListFragmentAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	static TextView[] texts(View row, int... ids) {
		TextView[] views = new TextView[ids.length];
		for (int i = 0; i < ids.length; i++)
			views[i] = (TextView) row.findViewById(ids[i]);
		return views;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Reads the unwrapped adapter, so header and footer rows never appear among the titles.
		for (int i = 0; i < rows(list).getCount(); i++)
			titles.add(rows(list).getItem(i).getTitle());
		return titles;
	}

	private static PromoxMainActivity start() throws Exception {
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		// Waiting for the adapter keeps later lookups from reaching a null adapter.
		assertTrue(AppRun.idleUntil(() -> list(main).getAdapter() != null));
		return main;
	}

	@Test
	public void pullReloadsFromNewPositionAndFooterLoadsNextPage() throws Exception {
		// A finger on the screen: touch mode, as on a phone.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		PromoxMainActivity main = start();
		ListView list = list(main);
		assertEquals("Parmigiano Reggiano 24 mesi", rows(list).getItem(0).getTitle());

		// Moved to Monza: the pull reloads the list, measured from there.
		AppRun.device(45.5845, 9.2744);
		PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
		long t = SystemClock.uptimeMillis();
		// Each pair is an action and a y coordinate, all at x 100 with one event time: down at 0,
		// a small move, a drag to 800, then up, a pull long enough for the list to refresh.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 800}, {MotionEvent.ACTION_UP, 800}})
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		assertTrue(AppRun.idleUntil(() -> rows(list).getItem(0).getTitle().equals("Menu pranzo completo")));
		// Distance 0: the first promotion lies exactly at the new device position.
		assertEquals(0L, rows(list).getItem(0).getDistance().longValue());
		// 15 is a full page, so the footer stays.
		assertEquals(15, rows(list).getCount());

		// 16 promotions lie within 50 km of Monza: the footer brings the last one and goes away.
		list.findViewById(R.id.addMoreButton).performClick();
		assertTrue(AppRun.idleUntil(() -> rows(list).getCount() == 16));
		assertEquals("Ingresso SPA", titles(list).get(15));
		// Once all 16 are in, the footer is removed.
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void distanceInKilometresAndMetres() throws Exception {
		ListView list = list(start());
		// TecnoNavigli lies 4120 m from the device.
		assertEquals("Cuffie wireless", rows(list).getItem(7).getTitle());
		// Distance is in metres; 4120 is shown below as "4 km 120 m".
		assertEquals(4120L, rows(list).getItem(7).getDistance().longValue());
		// getView with a null convertView inflates a fresh row for this item.
		assertEquals("4 km 120 m", texts(rows(list).getView(7, null, list), R.id.distance)[0].getText().toString());
	}

	@Test
	public void searchFiltersReachTheServer() throws Exception {
		PromoxMainActivity main = start();
		// As the search dialog leaves them: categories Elettronica and Bellezza, ending within 40 hours, a keyword.
		main.getSharedPreferences("userdetails", Context.MODE_PRIVATE).edit().putString(".searchCategory", "3,5").putInt(".deadline", 40)
				.putString(".keyword", "smartphone").putBoolean(".isSearchResult", true).commit();
		ListView before = list(main);
		// Feeding result code 5000 into onActivityResult replaces the list, which is detected as a
		// different ListView instance.
		main.onActivityResult(0, 5000, null);
		assertTrue(AppRun.idleUntil(() -> list(main) != before && list(main).getAdapter() != null));
		// Only the two promotions that match every stored filter remain, in this order.
		assertEquals(Arrays.asList("Smartphone ricondizionato", "Riparazione schermo"), titles(list(main)));
		TextView title = (TextView) main.findViewById(R.id.lblTitleBar);
		assertEquals(main.getString(R.string.search_result_title), title.getText().toString());
	}

	@Test
	public void accountWithNoPreferredCategoryGetsEveryCategory() throws Exception {
		// Mario's preferences on the server tick no category.
		ShopTest.reseed(server, seed -> {
			JSONArray categories = seed.getJSONArray("accounts").getJSONObject(0).getJSONObject("preferences").getJSONArray("categoryList");
			for (int i = 0; i < categories.length(); i++)
				categories.getJSONObject(i).put("preferred", false);
		});
		AppRun.storeUser(1, ShopTest.MARIO, "password1");
		// With no category ticked, the list still fills a full page of 15 rather than coming back
		// empty.
		assertEquals(15, rows(list(start())).getCount());
	}

	@Test
	public void noPromotionInRangeShowsServerText() throws Exception {
		// A device far from every promotion, so the reply holds none.
		AppRun.device(41.9028, 12.4964);
		PromoxMainActivity main = start();
		assertEquals(0, rows(list(main)).getCount());
		TextView noResult = (TextView) main.findViewById(R.id.noPromotionsFound);
		assertEquals(View.VISIBLE, noResult.getVisibility());
		assertEquals("Nessuna promozione trovata con i criteri scelti.", noResult.getText().toString());
	}
}
