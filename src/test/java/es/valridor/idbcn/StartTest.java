package es.valridor.idbcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.identity.IdentityListActivity;
import es.valridor.idbcn.menu.MenuItemListActivity;
import es.valridor.idbcn.preference.PreferencesListActivity;
import es.valridor.idbcn.ui.AlertActivity;
import es.valridor.idbcn.ui.PopupMessageActivity;
import es.valridor.idbcn.ui.SplashActivity;
import es.valridor.idbcn.util.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.IdServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private IdServer server;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		// Config is a shared instance, so a value left by an earlier test is cleared before the
		// splash runs.
		Config.getInstance().fu_title = null;
	}

	/** Starts the splash against a stand-in whose data file has that one entry changed. */
	private SplashActivity splashWith(String key, Object value) throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/server-data.json")), "UTF-8"));
		data.put(key, value);
		File file = folder.newFile();
		Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
		server.stop();
		server = IdServer.start(0, file.getPath());
		Config.getInstance().urlRootPath = server.url();
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	private static void assertPopup(SplashActivity splash, String title, String body, String url) {
		// The popup must be the next activity started, with exactly these title, body and url
		// extras, and nothing may be started after it.
		Intent shown = shadowOf(splash).getNextStartedActivity();
		assertEquals(PopupMessageActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(title, shown.getStringExtra("title"));
		assertEquals(body, shown.getStringExtra("body"));
		assertEquals(url, shown.getStringExtra("url"));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void olderVersionShowsTheUpdatePopupAndTheAppEnds() throws Exception {
		// With this minVersion, the splash finishes after starting the update popup that links to
		// the app's market page.
		SplashActivity splash = splashWith("minVersion", "20990101");
		Harness.await(splash::isFinishing);
		assertPopup(splash, splash.getString(R.string.update_version_title),
				splash.getString(R.string.new_conditions_update_version_info), "market://details?id=cat.bcn.idbcn");
	}

	@Test
	public void forcedUpdateShowsItsPopupAndTheAppStaysThere() throws Exception {
		JSONObject update = new JSONObject().put("title", "New version").put("message", "Please update")
				.put("button", "Update").put("android_url", "market://details?id=new.version");
		SplashActivity splash = splashWith("forceUpdate", update);
		// This splash does not finish, so the test waits for a started activity instead; peek
		// leaves that activity for assertPopup to take.
		Harness.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertPopup(splash, "New version", "Please update", "market://details?id=new.version");
		assertFalse(splash.isFinishing());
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
		// Each tab is found by its label and must host the matching screen, in this order.
		int[] tabs = {R.string.identity, R.string.alerts, R.string.menu, R.string.preferences};
		Class<?>[] screens = {IdentityListActivity.class, AlertActivity.class, MenuItemListActivity.class, PreferencesListActivity.class};
		for (int i = 0; i < tabs.length; i++) {
			Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(main.getString(tabs[i]))).getContentAsIntent();
			assertEquals(screens[i].getName(), tab.getComponent().getClassName());
		}
	}
}
