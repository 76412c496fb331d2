package it.telvelia.promox.customer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import promox.stub.StubServer;

/**
 * The start: the stub server, then the app's launcher activity on Robolectric (the host), printing
 * the screen it reaches. Run with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		StubServer server = AppRun.startServer();
		try {
			AppRun.device(AppRun.LAT, AppRun.LNG);
			PromoxMainActivity main = AppRun.launch(new Intent(Intent.ACTION_MAIN));
			AppRun.settle(3000);
			System.out.println(AppRun.screen(main));
		} finally {
			server.stop();
		}
	}
}
