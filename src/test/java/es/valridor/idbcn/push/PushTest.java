/*
 * Drives the push sign-in flow under Robolectric against a live IdServer. Each test first gives
 * the app an accredited identity for MOBILE with PIN 1234. It then lets a GCM registration run, or
 * broadcasts a GCM RECEIVE intent that carries a ticket the server issued. runGcmService turns the
 * service the receiver started into a handled intent, and answer walks the PIN screen and its
 * confirmation popup. open reads the server's private ticket map to tell whether a ticket is still
 * open. The server started in setUp must be stopped in tearDown.
 */
package es.valridor.idbcn.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.android.network.Factory;
import es.valridor.idbcn.Harness;
import es.valridor.idbcn.ui.CancellablePinEntryActivity;
import es.valridor.idbcn.ui.PopupMessageTwoButtonsActivity;
import es.valridor.idbcn.util.Mobile;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import server.IdServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * The identity's number; pushes naming any other number must be ignored.
	 */
	private static final String MOBILE = "600333444";
	private IdServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// A fresh server for each test, so identities and tickets held in its memory never pass
		// from one test to the next.
		server = Harness.startServer();
		app = RuntimeEnvironment.getApplication();
		// A new phone id gives a new registration id, so Mobile's static push state starts over.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone" + System.nanoTime());
		// 1234 is the PIN the confirmed-push test types in.
		Harness.identity(server, app, MOBILE, "12345678Z", 1234, Mobile.STATUS_ACCREDITED);
		// The phone's notification sound, which the push plays.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI), new MediaInfo());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs the GCM service the receiver started, as the system would. */
	private Intent runGcmService() {
		// Idling delivers the broadcast to the receiver, which starts the service; without it
		// getNextStartedService returns null and the next line throws.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), service.getComponent().getClassName());
		// Robolectric only records started services, so the intent is handed to a freshly built
		// GCMIntentService by hand; it is returned so callers can read extras such as
		// registration_id.
		Robolectric.buildIntentService(GCMIntentService.class, service).create().handleIntent();
		return service;
	}

	private void push(String mobile, String token) {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Package and category are the app's own, as a GCM message addressed to this app would
		// carry.
		gcm.setPackage(app.getPackageName());
		gcm.addCategory(app.getPackageName());
		gcm.putExtra("description", "Sign in to the city portal");
		gcm.putExtra("token", token);
		gcm.putExtra("callback", "http://www.info-portal.example/callback");
		gcm.putExtra("mobile", mobile);
		gcm.putExtra("alert", "City portal");
		gcm.putExtra("urlIcon", server.url() + "/img/portal.png");
		app.sendBroadcast(gcm);
		runGcmService();
	}

	/** Opens the PIN screen the push started and answers its popup. */
	private CancellablePinEntryActivity answer(int button) {
		Intent ask = shadowOf(app).getNextStartedActivity();
		// The push must open the PIN screen in mode 3; any other mode fails here.
		assertEquals(3, ask.getIntExtra("pinEntryMode", 0));
		CancellablePinEntryActivity pin = Robolectric.buildActivity(CancellablePinEntryActivity.class, ask).setup().get();
		assertEquals("City portal " + app.getString(R.string.push_description_message),
				((TextView) pin.findViewById(R.id.activity_pin_entry_info)).getText().toString());
		// The PIN screen asks for confirmation as soon as it is set up, by starting the two-button
		// popup.
		Intent confirm = shadowOf(pin).getNextStartedActivity();
		assertEquals(app.getString(R.string.pin_warning_dialog_title), confirm.getStringExtra("title"));
		PopupMessageTwoButtonsActivity popup = Robolectric.buildActivity(PopupMessageTwoButtonsActivity.class, confirm).setup().get();
		popup.findViewById(button).performClick();
		// Robolectric does not pass the popup's result back, so it is delivered to the PIN screen
		// here as onActivityResult would receive it.
		shadowOf(pin).receiveResult(confirm, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		return pin;
	}

	@SuppressWarnings("unchecked")
	private boolean open(String ticket) {
		try {
			// True while the ticket is still in the server's map; the server's verify and cancel
			// actions both remove it.
			Field tickets = IdServer.class.getDeclaredField("tickets");
			tickets.setAccessible(true);
			// The server's action method is synchronized on the same instance and runs on
			// HttpServer threads, so the map is read under that lock.
			synchronized (server) {
				return ((Map<String, String>) tickets.get(server)).containsKey(ticket);
			}
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field becomes a test failure rather than a checked exception.
			throw new AssertionError(e);
		}
	}

	@Test
	public void theRegistrationIdReachesTheServer() {
		Factory.init(app);
		// The service intent's registration_id must end up as the server's push id for MOBILE;
		// await keeps checking the server's copy of the user until it does.
		String id = runGcmService().getStringExtra("registration_id");
		Harness.await(() -> id.equals(server.user(MOBILE).getPushId()));
	}

	@Test
	public void aConfirmedPushSignsTheTokenWithThePin() {
		String token = server.issueTicket(MOBILE);
		push(MOBILE, token);
		CancellablePinEntryActivity pin = answer(R.id.activity_popup_two_buttons_message_accept);
		// Accepting keeps the PIN screen open so the PIN can be typed.
		assertFalse(pin.isFinishing());
		Harness.pin(pin, "1234");
		// A one-element array lets the lambda store the activity it finds.
		Intent[] alert = new Intent[1];
		// Loops until a started activity shows up, which must be the success alert.
		Harness.await(() -> (alert[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(app.getString(R.string.authentication_succeeded), alert[0].getStringExtra("body"));
		assertTrue(pin.isFinishing());
		// The server's verify removes the ticket even when the signature fails, so the success
		// alert above is what shows the signature held.
		assertFalse(open(token));
	}

	@Test
	public void aRefusedPushCancelsAndAPushForAnotherMobileDoesNothing() {
		String token = server.issueTicket(MOBILE);
		// A push for another number starts no activity and leaves the ticket open for the next
		// push.
		push("600999999", token);
		assertNull(shadowOf(app).getNextStartedActivity());

		push(MOBILE, token);
		CancellablePinEntryActivity pin = answer(R.id.activity_popup_two_buttons_message_cancel);
		// Cancelling finishes the PIN screen without asking for the PIN.
		assertTrue(pin.isFinishing());
		// Refusing must end with the server having dropped the ticket; await retries until it has.
		Harness.await(() -> !open(token));
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling lets each broadcast's receivers run before the next broadcast changes the network
		// state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootRegistersOnceANetworkComesAndAlwaysStartsTheService() {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Boot with no active network, so registration cannot happen yet.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		// A second connectivity change must not register again.
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		int registrations = 0, services = 0;
		// getBroadcastIntents keeps every broadcast sent, including the REGISTRATION one the
		// registrar sends.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.google.android.c2dm.intent.REGISTRATION".equals(sent.getAction())) registrations++;
		}
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (IdBCNService.class.getName().equals(started.getComponent().getClassName())) services++;
		}
		assertEquals(1, registrations);
		// Each of the three broadcasts (boot and two connectivity changes) starts IdBCNService.
		assertEquals(3, services);
	}
}
