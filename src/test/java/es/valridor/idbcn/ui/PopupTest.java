/*
 * Checks the popups and PIN screens that Util opens. The one-button popup either closes or opens a
 * URL. The two-button and yes/no popups return a result code and a "result" extra to the activity
 * that started them. The PIN screens start without finishing, and they reset the stored PIN state
 * when a first PIN is set. Robolectric records started activities without creating them, so each
 * screen is rebuilt from its captured intent and then driven.
 */
package es.valridor.idbcn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.MainTabActivity;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.Util;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

	/**
	 * The application context, so popups started from it are recorded on the application's
	 * started-activity queue.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void popupShowsItsMessageAndItsButtonOpensTheUrl() {
		Util.showPopup(context, "T", "B");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		PopupMessageActivity popup = Robolectric.buildActivity(PopupMessageActivity.class, started).setup().get();
		assertEquals("T", text(popup, R.id.activity_popup_message_title));
		assertEquals("B", text(popup, R.id.activity_popup_message_body));
		// Without a URL, accept only finishes the popup.
		popup.findViewById(R.id.activity_popup_message_accept).performClick();
		assertTrue(popup.isFinishing());

		// With a button text and URL, accept opens the URL in a VIEW intent and the popup stays
		// open.
		Util.showPopupWithButton(context, "T", "B", "Update", "http://store.example/app");
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		popup = Robolectric.buildActivity(PopupMessageActivity.class, started).setup().get();
		assertEquals("Update", text(popup, R.id.activity_popup_message_accept));
		popup.findViewById(R.id.activity_popup_message_accept).performClick();
		Intent view = shadowOf(popup).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://store.example/app", view.getDataString());
		assertFalse(popup.isFinishing());
	}

	/** Presses a button of the popup the caller started for result and returns {resultCode, "result"}. */
	private static int[] answer(Activity caller, Class<? extends Activity> type, int button) {
		// Each call consumes one activity that the caller started for result.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		// The popup must not carry FLAG_ACTIVITY_NEW_TASK, because Android then cancels the result
		// at once instead of returning it.
		assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		Activity popup = Robolectric.buildActivity(type, started.intent).setup().get();
		assertEquals("B", text(popup, R.id.activity_popup_two_buttons_message_body));
		popup.findViewById(button).performClick();
		assertTrue(popup.isFinishing());
		// -1 stands for a missing "result" extra, so a popup that sets no extra fails the callers'
		// checks for 0 or 1.
		return new int[] {shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent().getIntExtra("result", -1)};
	}

	@Test
	public void twoButtonAndYesNoPopupsReturnWhatTheCallersTest() {
		// Any activity able to start popups for result serves as caller.
		Activity caller = Robolectric.buildActivity(WaitingActivity.class).setup().get();
		int accept = R.id.activity_popup_two_buttons_message_accept, cancel = R.id.activity_popup_two_buttons_message_cancel;

		Class<? extends Activity> two = PopupMessageTwoButtonsActivity.class, yesNo = PopupMessageYesNoActivity.class;
		Util.showTwoButtonsPopup(caller, "T", "B");
		int[] result = answer(caller, two, accept);
		// Two-button accept gives RESULT_OK with result 0.
		assertEquals(Activity.RESULT_OK, result[0]);
		assertEquals(0, result[1]);
		Util.showTwoButtonsPopup(caller, "T", "B");
		result = answer(caller, two, cancel);
		// Two-button cancel gives RESULT_CANCELED with result 1.
		assertEquals(Activity.RESULT_CANCELED, result[0]);
		assertEquals(1, result[1]);

		Util.showYesNoPopup(caller, "T", "B");
		result = answer(caller, yesNo, accept);
		assertEquals(Activity.RESULT_OK, result[0]);
		assertEquals(0, result[1]);
		Util.showYesNoPopup(caller, "T", "B");
		result = answer(caller, yesNo, cancel);
		// The yes/no popup returns RESULT_OK for both buttons, so its callers must read the
		// "result" extra (1 for cancel), not the code.
		assertEquals(Activity.RESULT_OK, result[0]);
		assertEquals(1, result[1]);
	}

	@Test
	public void alertsTabWaitingAndTheOtherPinScreensOpen() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The alerts tab is found by its tag, the alerts string, and its content is an intent for
		// AlertActivity.
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(context.getString(R.string.alerts))).getContentAsIntent();
		assertFalse(Robolectric.buildActivity(AlertActivity.class, tab).setup().get().isFinishing());
		assertFalse(Robolectric.buildActivity(WaitingActivity.class).setup().get().isFinishing());

		// The same authenticate-mode intent opens both PIN screens, and each must show the verify
		// title.
		Intent pin = new Intent().putExtra(Util.PIN_ENTRY_MODE, PinEntryActivity.PIN_MODE_AUTHENTICATE).putExtra(Util.PIN_ACTION, Util.MENU);
		Activity entry = Robolectric.buildActivity(PinEntryActivity.class, pin).setup().get();
		assertFalse(entry.isFinishing());
		assertEquals(context.getString(R.string.activity_pin_entry_verify_title), text(entry, R.id.activity_pin_entry_title));
		entry = Robolectric.buildActivity(ORIGINALCancellablePinEntryActivity.class, pin).setup().get();
		assertFalse(entry.isFinishing());
		assertEquals(context.getString(R.string.activity_pin_entry_verify_title), text(entry, R.id.activity_pin_entry_title));
	}

	@Test
	public void theOtherPinScreensForgetTheOldPinAndItsErrorsBeforeANewOne() {
		Intent first = new Intent().putExtra(Util.PIN_ENTRY_MODE, PinEntryActivity.PIN_MODE_FIRST).putExtra(Util.PIN_ACTION, Util.ACREDITED);
		for (Class<? extends Activity> screen : Arrays.asList(PinEntryActivity.class, ORIGINALCancellablePinEntryActivity.class)) {
			// A stored PIN of 1234 plus one wrong attempt leaves state that a first-PIN screen
			// must clear.
			Mobile.setPin(context, 1234);
			Mobile.checkPin(context, "1111");
			Robolectric.buildActivity(screen, first).setup();
			// Opening in first-PIN mode must restore the attempts to 3 and forget 1234, for both
			// screens.
			assertEquals(3, Mobile.getRemainingAttempts(context));
			assertFalse(Mobile.checkPinWithoutPenalty(context, 1234));
		}
	}
}
