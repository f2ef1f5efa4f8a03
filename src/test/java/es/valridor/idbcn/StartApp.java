package es.valridor.idbcn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.identity.IdentityListActivity;
import es.valridor.idbcn.ui.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.IdServer;

/**
 * Starts the app as a phone would, against the server stand-in: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		IdServer server = Harness.startServer();
		System.out.println("Server stand-in at " + server.url());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Harness.await(splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("Splash opened " + next.getComponent().getShortClassName());
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		int[] tabs = {R.string.identity, R.string.alerts, R.string.menu, R.string.preferences};
		for (int tab : tabs) System.out.println("Tab: " + main.getString(tab));

		// Builds the identity screen from the tab spec's content intent, as the tab host would
		// start it.
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(main.getString(R.string.identity))).getContentAsIntent();
		IdentityListActivity identity = Robolectric.buildActivity(IdentityListActivity.class, tab).setup().get();
		System.out.println("Identity status: " + ((TextView) identity.findViewById(R.id.status_text_view)).getText());
		ListView actions = identity.getListView();
		for (int i = 0; i < actions.getAdapter().getCount(); i++) {
			View row = actions.getAdapter().getView(i, null, actions);
			System.out.println("Action: " + ((TextView) row.findViewById(R.id.activity_identity_list_item_action_name)).getText());
		}

		View screen = identity.getWindow().getDecorView();
		// In NATIVE graphics mode, draw fills the bitmap with real pixels; its size is the decor
		// view's, set by the 360 by 640 dp xhdpi qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative, so it resolves from the working directory; mkdirs creates the
		// folder when it is missing.
		File file = new File("target/screenshots/identity.png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
		server.stop();
	}
}
