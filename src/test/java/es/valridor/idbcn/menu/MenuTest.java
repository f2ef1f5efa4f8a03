/*
 * Robolectric tests for MenuItemListActivity, the menu tab, against the local IdServer from
 * Harness. menu() registers MOBILE with a given status and waits for the three row views built
 * from the server's menu. signIn follows the PIN screen that a row opens and hands its result back
 * to the menu. Intents are then taken with Harness.next and checked. The tests cover row texts,
 * colours and the image placeholder, the web page a signed-in row opens, and the alerts for
 * refused or unavailable rows.
 */
package es.valridor.idbcn.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.Harness;
import es.valridor.idbcn.ui.CancellablePinEntryActivity;
import es.valridor.idbcn.ui.WebViewActivity;
import es.valridor.idbcn.util.Mobile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.IdServer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	private static final String MOBILE = "600111222";
	private IdServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MenuItemListActivity menu(int status) throws Exception {
		Harness.identity(server, app, MOBILE, "12345678Z", 1234, status);
		MenuItemListActivity menu = Robolectric.buildActivity(MenuItemListActivity.class).setup().get();
		// The rows come from the server, so the wait is on all three row views being laid out
		// rather than on an adapter being set.
		Harness.await(() -> menu.getListView().getChildCount() == 3);
		return menu;
	}

	private void click(ListView list, int row) {
		// The row index serves as both position and id. getChildAt counts laid-out children, which
		// matches the position only while the list shows its top.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	/** Taps the row, types the PIN on the screen it opens and hands the answer back. */
	private void signIn(MenuItemListActivity menu, int row) {
		click(menu.getListView(), row);
		// The tap must start CancellablePinEntryActivity first. Any other screen means the row
		// skipped sign-in.
		Intent ask = Harness.next();
		assertEquals(CancellablePinEntryActivity.class.getName(), ask.getComponent().getClassName());
		CancellablePinEntryActivity pin = Robolectric.buildActivity(CancellablePinEntryActivity.class, ask).setup().get();
		Harness.pin(pin, "1234");
		// The PIN screen's result is handed back by hand, because Robolectric does not deliver it
		// to the menu.
		shadowOf(menu).receiveResult(ask, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
	}

	private String title(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.activity_menu_list_item_title)).getText().toString();
	}

	private int titleColor(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.activity_menu_list_item_title)).getCurrentTextColor();
	}

	@Test
	public void signInOpensTheItemWithTheUsersData() throws Exception {
		MenuItemListActivity menu = menu(Mobile.STATUS_ACCREDITED);
		ListView list = menu.getListView();
		// Row 1's title and subtitle come from the menu data the server returns.
		assertEquals("Taxes", title(list, 1));
		assertEquals("See and pay your municipal taxes",
				((TextView) list.getChildAt(1).findViewById(R.id.activity_menu_list_item_subtitle)).getText().toString());
		ImageView image = list.getChildAt(0).findViewById(R.id.activity_menu_list_item_image);
		// Expected colour of row 0's placeholder, built from the hash of "certificates". Masking
		// with 0xBFBFBF clears bit 0x40 of each colour byte, and OR-ing 0xFF404040 sets it again
		// with full alpha. Each channel so ends between 0x40 and 0xFF: a hash byte of 0x00 gives
		// 0x40, and 0xFF stays 0xFF.
		int placeholder = 0xFF404040 | ("certificates".hashCode() & 0xBFBFBF);
		// The image is polled because the bitmap is set later, and earlier drawables may not
		// match.
		Harness.await(() -> {
			Drawable d = image.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(1, 1) == placeholder;
		});

		signIn(menu, 1);
		Intent web = Harness.next();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("Taxes", web.getStringExtra("title"));
		// The URL carries the server's profile for MOBILE and the ticket the server issued last.
		// It is read after sign-in, so it is the one issued for this sign-in.
		assertEquals("http://www.info-portal.example/app/taxes?name=Anna&surname=Puig&id_type=1&id=12345678Z&phone=" + MOBILE
				+ "&ticket=" + server.user(MOBILE).getLastTicket(), web.getStringExtra("webURL"));
	}

	@Test
	public void aRefusedSignInShowsItsMessage() throws Exception {
		MenuItemListActivity menu = menu(Mobile.STATUS_ACCREDITED);
		// Registering MOBILE again on the server before signing in makes the sign-in be refused.
		// The popup must then carry the authenticate_110 text.
		Harness.post(server, "/user/register", "name", "Anna", "surname", "Puig", "surname2", "Vila", "docType", "NIF", "doc", "12345678Z",
				"email", "anna@mail.example", "birthday", "01/01/2015", "alias", "anna", "consent", "true", "mobile", MOBILE);
		signIn(menu, 2);
		assertEquals(app.getString(R.string.authenticate_110), Harness.next().getStringExtra("body"));
	}

	@Test
	public void rowsWithoutAnActionAreDisabledAndAlertByStatus() throws Exception {
		MenuItemListActivity menu = menu(Mobile.STATUS_REGISTERED);
		ListView list = menu.getListView();
		int gray = app.getResources().getColor(android.R.color.darker_gray);
		// At registered status only row 0 keeps its own colour; rows 1 and 2 are drawn grey.
		assertNotEquals(gray, titleColor(list, 0));
		assertEquals(gray, titleColor(list, 1));
		assertEquals(gray, titleColor(list, 2));

		// Tapping a grey row shows a not-enough-level alert and asks for no PIN.
		click(list, 1);
		assertEquals(app.getString(R.string.activity_menu_not_enough_level), Harness.next().getStringExtra("body"));
		// Changing only the stored status to blocked changes the alert for the same row. The
		// status is therefore read at tap time, not when the list is built.
		Mobile.setStatus(app, Mobile.STATUS_BLOCKED);
		click(list, 1);
		Intent blocked = Harness.next();
		assertEquals(app.getString(R.string.invalid_option), blocked.getStringExtra("title"));
		assertEquals(app.getString(R.string.activity_menu_not_enough_level_blocked), blocked.getStringExtra("body"));
	}
}
