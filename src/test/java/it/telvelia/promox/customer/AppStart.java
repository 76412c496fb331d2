package it.telvelia.promox.customer;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the stub server, then the app's launcher activity on Robolectric (the host), printing
 * the screen it reaches. Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Rule
	public final AppRun.Server server = new AppRun.Server();

	@Test
	public void start() throws Exception {
		PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
		AppRun.settle(3000);
		System.out.println(AppRun.screen(main));
	}
}
