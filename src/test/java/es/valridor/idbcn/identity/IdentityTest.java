/*
 * Robolectric tests for IdentityListActivity, the identity tab, run against a local IdServer that
 * Harness starts before each test and stops after it. Each test stores phone state through Mobile
 * and, where needed, an identity on the server through Harness.identity, then opens the tab and
 * waits for its list adapter. A status from 0 to 3 indexes three parallel tables that give the
 * expected silhouette, status text and actions, so their order must follow the status numbers
 * Mobile returns. The last two tests follow the appointment and new-conditions screens the tab
 * starts by itself.
 */
package es.valridor.idbcn.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.Harness;
import es.valridor.idbcn.ui.PopupMessageTwoButtonsActivity;
import es.valridor.idbcn.ui.SplashActivity;
import es.valridor.idbcn.ui.WebViewNewConditionsActivity;
import es.valridor.idbcn.util.Config;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.IdServer;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {

	/**
	 * Indexed by status in the order the TEXTS names give: unregistered, registered, accredited,
	 * blocked. Blocked reuses the red silhouette of unregistered.
	 */
	private static final int[] PICTURES = {R.drawable.siluet_red, R.drawable.siluet_orange, R.drawable.siluet_green, R.drawable.siluet_red};
	private static final int[] TEXTS = {R.string.unregistered_status, R.string.registered_status, R.string.acredited_status, R.string.blocked_status};
	/**
	 * Expected rows per status, in display order. assertShows checks both the count and each name,
	 * so an action added or moved in the app needs the matching row changed here.
	 */
	private static final int[][] ACTIONS = {
			{R.string.register, R.string.recover_identity},
			{R.string.edit_profile, R.string.confirm_acreditation, R.string.unsubscribe, R.string.changePIN},
			{R.string.view_profile, R.string.unsubscribe, R.string.block_identity, R.string.changePIN},
			{R.string.unblock_identity, R.string.unsubscribe}};

	private IdServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the identity tab and waits for its actions (after /user/info for a registered phone). */
	private static ActivityController<IdentityListActivity> open() {
		// setup() takes the activity through create, start and resume. The adapter is only set
		// later, so Harness.await polls for it before any row is read.
		ActivityController<IdentityListActivity> controller = Robolectric.buildActivity(IdentityListActivity.class).setup();
		Harness.await(() -> controller.get().getListView().getAdapter() != null);
		return controller;
	}

	private void assertShows(int status) {
		IdentityListActivity identity = open().get();
		// The status is read after opening, so this also covers any status the tab stored from the
		// server's reply.
		assertEquals(status, Mobile.getStatus(context));
		View siluet = identity.findViewById(R.id.activity_identity_siluet);
		// getCreatedFromResId compares the resource the background was built from, not its pixels.
		assertEquals(PICTURES[status], shadowOf(siluet.getBackground()).getCreatedFromResId());
		assertEquals(identity.getString(TEXTS[status]), ((TextView) identity.findViewById(R.id.status_text_view)).getText().toString());
		ListAdapter list = identity.getListView().getAdapter();
		assertEquals(ACTIONS[status].length, list.getCount());
		for (int i = 0; i < ACTIONS[status].length; i++) {
			assertEquals(identity.getString(ACTIONS[status][i]), ((IdentityAction) list.getItem(i)).getName());
		}
	}

	/** The phone in phoneStatus, its identity at the stand-in in serverStatus (0: none). */
	private void phone(String mobile, int serverStatus, int phoneStatus) throws Exception {
		// A server identity is created only for a status above 0. Its document is the mobile
		// without its first four characters plus "T", so "+34 600000001" gives "600000001T"; the
		// PIN is 1234.
		if (serverStatus > 0) Harness.identity(server, context, mobile, mobile.substring(4) + "T", 1234, serverStatus);
		Mobile.setMobile(context, mobile);
		Mobile.setStatus(context, phoneStatus);
		// Stores the legal version as confirmed and an appointment time of now. The last two tests
		// leave both unset when they expect the appointment and conditions screens.
		Mobile.setConfirmedVersion(context, Config.V_LEGAL);
		Util.savePreference(Util.APPOINTMENT_TIME, System.currentTimeMillis(), context);
	}

	@Test
	public void eachStatusShowsItsPictureTextAndActions() throws Exception {
		// Status 0 runs first, with no mobile stored and no server identity.
		assertShows(0);
		for (int status = 1; status < 4; status++) {
			// Each status uses its own number, "+34 600000001" to "+34 600000003", so identities
			// from earlier iterations do not collide.
			phone("+34 60000000" + status, status, status);
			assertShows(status);
		}
	}

	@Test
	public void refreshFromTheServerMergesTheStatus() throws Exception {
		// the stand-in's status (0: no identity), the phone's before and after
		int[][] cases = {{3, 2, 3}, {1, 3, 3}, {2, 1, 1}, {0, 1, 0}};
		// For example, {3, 2, 3} is a blocked server identity with an accredited phone, and the
		// tab ends on blocked. {0, 1, 0} is a registered phone with no identity on the server, and
		// the tab falls back to unregistered.
		for (int i = 0; i < cases.length; i++) {
			phone("+34 61000000" + i, cases[i][0], cases[i][1]);
			assertShows(cases[i][2]);
		}
		// The last case also clears the stored mobile, leaving an empty string rather than null.
		assertEquals("", Mobile.getMobile(context));
	}

	@Test
	public void registeredPhoneIsAskedForAnAppointmentOncePerLapse() throws Exception {
		Harness.identity(server, context, "+34 620000000", "12345678Z", 1234, Mobile.STATUS_REGISTERED);
		ActivityController<IdentityListActivity> controller = open();
		IdentityListActivity identity = controller.get();
		// getNextStartedActivity consumes starts in order, so each later call sees only newer
		// ones.
		Intent asked = shadowOf(identity).getNextStartedActivity();
		assertEquals(identity.getString(R.string.appointment_dialog_title), asked.getStringExtra("title"));
		// The popup is built from the started intent, and its result is handed back to the tab by
		// hand with receiveResult.
		PopupMessageTwoButtonsActivity popup = Robolectric.buildActivity(PopupMessageTwoButtonsActivity.class, asked).setup().get();
		popup.findViewById(R.id.activity_popup_two_buttons_message_accept).performClick();
		shadowOf(identity).receiveResult(asked, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		// Accepting the appointment prompt makes the tab open the appointment URL as an
		// ACTION_VIEW intent.
		Intent browser = shadowOf(identity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(identity.getString(R.string.appointment_dialog_message_url), browser.getDataString());

		// Pausing and resuming within the same lapse must not ask again.
		controller.pause().resume();
		assertNull(shadowOf(identity).getNextStartedActivity());
	}

	@Test
	public void accreditedPhoneIsShownTheNewConditionsUntilAccepted() throws Exception {
		Harness.identity(server, context, "+34 630000000", "12345678Z", 1234, Mobile.STATUS_ACCREDITED);
		ActivityController<IdentityListActivity> controller = open();
		IdentityListActivity identity = controller.get();
		// The first start is kept so the conditions screen can be built from it later. Resuming
		// before acceptance must start that screen again.
		Intent shown = shadowOf(identity).getNextStartedActivity();
		controller.pause().resume();
		assertEquals(WebViewNewConditionsActivity.class.getName(), shadowOf(identity).getNextStartedActivity().getComponent().getClassName());

		WebViewNewConditionsActivity conditions = Robolectric.buildActivity(WebViewNewConditionsActivity.class, shown).setup().get();
		View accept = conditions.findViewById(R.id.activity_new_conditions_accept);
		// Accept stays invisible until the conditions check box is clicked.
		assertEquals(View.INVISIBLE, accept.getVisibility());
		conditions.findViewById(R.id.activity_new_conditions_accept_conditions_check).performClick();
		accept.performClick();
		// Accepting stores Config.V_LEGAL as the confirmed version and starts SplashActivity.
		assertEquals(Config.V_LEGAL, Mobile.getConfirmedVersion(context));
		assertEquals(SplashActivity.class.getName(), shadowOf(conditions).getNextStartedActivity().getComponent().getClassName());

		// Once the version is confirmed, resuming starts nothing.
		controller.pause().resume();
		assertNull(shadowOf(identity).getNextStartedActivity());
	}
}
