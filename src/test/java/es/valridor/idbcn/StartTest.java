package es.valridor.idbcn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.identity.IdentityListActivity;
import es.valridor.idbcn.menu.MenuItemListActivity;
import es.valridor.idbcn.preference.PreferencesListActivity;
import es.valridor.idbcn.ui.AlertActivity;
import es.valridor.idbcn.ui.SplashActivity;
import es.valridor.idbcn.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.IdServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private IdServer server;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void splashLoadsParamsAndOpensTheFourTabs() {
		Config.getInstance().loginTime = 0;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Harness.await(splash::isFinishing);
		assertEquals(60.0, Config.getInstance().loginTime, 0);

		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		int[] tabs = {R.string.identity, R.string.alerts, R.string.menu, R.string.preferences};
		Class<?>[] screens = {IdentityListActivity.class, AlertActivity.class, MenuItemListActivity.class, PreferencesListActivity.class};
		for (int i = 0; i < tabs.length; i++) {
			Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(main.getString(tabs[i]))).getContentAsIntent();
			assertEquals(screens[i].getName(), tab.getComponent().getClassName());
		}
	}
}
