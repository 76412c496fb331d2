/*
 * Tests the action bar search in the main activity against the stub server. openSearch() dismisses
 * any open search dialog, taps the search item and returns the new dialog's view; search() types a
 * keyword, taps search and waits for the results list to replace the start list. The tests check
 * that the filters are saved to the "userdetails" preferences, that back clears them, and that the
 * range and category choices depend on login state and stored preferences.
 */
package it.telvelia.promox.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import it.telvelia.promox.customer.dialog.SearchDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Search from the action bar: SearchDialogFragment's filters reach the promotion list, and back resets them. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public final AppRun.Server server = new AppRun.Server();
	/**
	 * The preferences file in which the app keeps search filters and user settings, read and
	 * written directly by the tests.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("userdetails", Context.MODE_PRIVATE);

	/** Mario (all categories preferred, no range limit) signs in at the start. */
	private PromoxMainActivity signIn() throws Exception {
		AppRun.storeUser(1, "mario.rossi@example.com", "password1");
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		// Waits for the start list, so that search() can detect when it is replaced.
		AppRun.idleUntil(() -> AppRun.screen(main).contains("Parmigiano"));
		return main;
	}

	/** Taps the action bar's search icon and returns the dialog's view. */
	private static View openSearch(PromoxMainActivity main) {
		SearchDialogFragment open = (SearchDialogFragment) main.getFragmentManager().findFragmentByTag("search_dialog");
		// A dialog left open is dismissed and its removal awaited; otherwise the lookup after the
		// click could return the old fragment.
		if (open != null) {
			open.dismiss();
			AppRun.idleUntil(() -> main.getFragmentManager().findFragmentByTag("search_dialog") == null);
		}
		// clickMenuItem delivers the item to the activity's options-menu handling, as a tap would.
		shadowOf(main).clickMenuItem(R.id.action_search);
		AppRun.idleUntil(() -> main.getFragmentManager().findFragmentByTag("search_dialog") != null);
		return ((SearchDialogFragment) main.getFragmentManager().findFragmentByTag("search_dialog")).getView();
	}

	private static void search(PromoxMainActivity main, View dialog, String keyword) {
		((AutoCompleteTextView) dialog.findViewById(R.id.keyword)).setText(keyword);
		dialog.findViewById(R.id.searchButton).performClick();
		// Waits until the results header shows and the start list's item is gone.
		AppRun.idleUntil(() -> AppRun.screen(main).contains("Risultati") && !AppRun.screen(main).contains("Parmigiano"));
	}

	@Test
	public void searchFiltersTheListAndBackResetsIt() throws Exception {
		PromoxMainActivity main = signIn();
		View dialog = openSearch(main);
		dialog.findViewById(R.id.categorySearchSpinner).performClick();
		AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
		// Index 2 is the third category; its stored id is "3", as checked below.
		assertEquals("Elettronica", categories.getListView().getAdapter().getItem(2).toString());
		shadowOf(categories).clickOnItem(2);
		// The positive button confirms the category choice.
		categories.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((Spinner) dialog.findViewById(R.id.rangeSearchSpinner)).setSelection(3); // 5 Km
		((Spinner) dialog.findViewById(R.id.deadlineSearchSpinner)).setSelection(4); // 12 hours
		search(main, dialog, "smartphone");

		assertTrue(AppRun.idleUntil(() -> AppRun.screen(main).contains("Riparazione schermo")));
		String screen = AppRun.screen(main);
		assertTrue(screen, screen.contains("Risultati"));
		assertFalse(screen, screen.contains("Smartphone ricondizionato")); // ends in 24 hours
		assertEquals("3", prefs.getString(".searchCategory", ""));
		// The 5 Km choice is stored as 5000, in metres.
		assertEquals(5000, prefs.getInt(".searchRange", 0));
		assertEquals(12, prefs.getInt(".deadline", 0));
		AutoCompleteTextView keyword = (AutoCompleteTextView) openSearch(main).findViewById(R.id.keyword);
		// The reopened dialog lists the keyword just searched as its first suggestion.
		assertEquals("smartphone", keyword.getAdapter().getItem(0));

		// Drawer row 6 opens the account screen, and back from there returns to the list with the
		// search cleared.
		ShopTest.drawer(main, 6);
		AppRun.idleUntil(() -> main.getFragmentManager().findFragmentByTag(AccountFragment.FRAGMENT_TAG) != null);
		main.onBackPressed();
		assertTrue(AppRun.idleUntil(() -> AppRun.screen(main).contains("Parmigiano")));
		assertFalse(prefs.getBoolean(".isSearchResult", true));
		assertEquals("", prefs.getString(".keyword", null));
	}

	@Test
	public void choicesFollowLoginPreferredCategoriesAndRangeLimit() throws Exception {
		// Without a stored user this is a guest, who gets only the 50 Km range.
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		Spinner range = openSearch(main).findViewById(R.id.rangeSearchSpinner);
		assertEquals(1, range.getAdapter().getCount());
		assertEquals("50 Km", range.getAdapter().getItem(0).toString());

		// Only category 2 is preferred, so the picker offers one category, and with range limits
		// on there are 7 ranges ending at 50 Km.
		prefs.edit().putLong(".tUserId", 1).putBoolean(".noRangeLimit", false)
				.putString(".userPrefCategory", "[{\"categoryId\":2,\"preferred\":true,\"notify\":true},{\"categoryId\":4,\"preferred\":false,\"notify\":true}]").commit();
		View dialog = openSearch(main);
		range = dialog.findViewById(R.id.rangeSearchSpinner);
		assertEquals(7, range.getAdapter().getCount());
		assertEquals("50 Km", range.getAdapter().getItem(6).toString());
		dialog.findViewById(R.id.categorySearchSpinner).performClick();
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		assertEquals("Abbigliamento", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());

		prefs.edit().putBoolean(".noRangeLimit", true).commit();
		range = openSearch(main).findViewById(R.id.rangeSearchSpinner);
		// With no range limit an eighth "all" choice is added at index 7.
		assertEquals(8, range.getAdapter().getCount());
		assertEquals(main.getString(R.string.search_by_range_all), range.getAdapter().getItem(7).toString());
	}

	@Test
	public void historyKeepsTheNewestFirstWithoutRepeatsAndNoMatchShowsTheServerText() throws Exception {
		PromoxMainActivity main = signIn();
		// Twelve entries, including "Zuppa" in third place.
		prefs.edit().putString(".keywordHistory", "a|b|Zuppa|c|d|e|f|g|h|i|j|k").commit();
		search(main, openSearch(main), "zuppa");
		// "Zuppa" is dropped as a duplicate regardless of case, leaving 11 entries; "zuppa" goes
		// first for 12, and the list is cut to 10, ending at "i".
		assertEquals("zuppa|a|b|c|d|e|f|g|h|i", prefs.getString(".keywordHistory", null));
		assertTrue(AppRun.idleUntil(() -> AppRun.screen(main).contains("Nessuna promozione trovata con i criteri scelti.")));
	}
}
