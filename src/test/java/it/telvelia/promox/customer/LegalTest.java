/*
 * Checks that the account screen's terms and privacy links each open a WebView on the expected
 * page under the manifest's static address, and that the server really serves that page. pageOf
 * clicks a link, takes the screen that opens and reads the URL its WebView was asked to load. It
 * then fetches that URL over HTTP, expecting status 200 and an HTML body, and returns it so the
 * test can compare it with the static address plus the page path.
 */
package it.telvelia.promox.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import it.telvelia.promox.customer.custom.PromoxUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Terms of use and privacy policy: the Account screen's links open WebViews on the pages under PROMOX_STATIC_ADDRESS. */
@RunWith(RobolectricTestRunner.class)
public class LegalTest {

	/** The page the link's WebView loads, after checking that the server serves it. */
	private static String pageOf(PromoxMainActivity main, int link, int webView) throws Exception {
		main.findViewById(link).performClick();
		ShowFragmentActivity page = AppRun.follow();
		// Robolectric's WebView renders nothing; its shadow only records the URL the screen asked
		// it to load, so the page itself is fetched separately below.
		String url = shadowOf((WebView) page.findViewById(webView)).getLastLoadedUrl();
		HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
		// The URL is the assertion message, so a failure names the page the server did not serve.
		assertEquals(url, 200, http.getResponseCode());
		try (InputStream in = http.getInputStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
		}
		return url;
	}

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void termsAndPrivacyLoadTheirStaticPages() throws Exception {
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		ShopTest.drawer(main, 6);
		// The link is clicked only once the account view has been inflated; before that,
		// findViewById returns null.
		AppRun.idleUntil(() -> main.findViewById(R.id.accountlegalNotesLink) != null);
		String statics = PromoxUtils.getManifestMetadata(main, "PROMOX_STATIC_ADDRESS");
		assertEquals(statics + "/disclaimer/condizioniuso.html", pageOf(main, R.id.accountlegalNotesLink, R.id.termsCondHtml));
		assertEquals(statics + "/disclaimer/privacypolicy.html", pageOf(main, R.id.accountPrivacylink, R.id.privacyHtml));
	}
}
