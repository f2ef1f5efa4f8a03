package es.valridor.idbcn.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.android.network.Crypt;
import es.valridor.idbcn.Harness;
import es.valridor.idbcn.profile.CheckVerificationActivity;
import es.valridor.idbcn.profile.VerifyPhoneActivity;
import es.valridor.idbcn.ui.CaidEntryActivity;
import es.valridor.idbcn.ui.CancellablePinEntryActivity;
import es.valridor.idbcn.ui.PopupMessageActivity;
import es.valridor.idbcn.util.Config;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.Util;

import java.security.InvalidKeyException;
import java.security.PublicKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.IdServer;

/**
 * The identity's life from the identity tab's actions, through the app's screens, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityLifeTest {

	private static final String MOBILE = "+34600000004";
	private static final String DOC = "12345678Z";

	private final Context context = RuntimeEnvironment.getApplication();
	private IdServer server;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-4");
		// lastPin and registerToAccreditted are static fields, so they are cleared here for each
		// test.
		Mobile.lastPin = "";
		Mobile.registerToAccreditted = false;
		Mobile.setConfirmedVersion(context, Config.V_LEGAL);
		// The recover test types MOBILE without its first three characters, "+34", and relies on
		// this prefix being set.
		VerifyPhoneActivity.countryCodeNumber = "+34";
		// The cancelled-confirmation test relies on this window, in which a PIN entered moments
		// earlier still counts.
		Config.getInstance().loginTime = 60;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Returns the body of the next PopupMessageActivity the app starts, skipping other activities
	 * and waiting up to Harness.await's deadline.
	 */
	private String popup() {
		return Harness.take(PopupMessageActivity.class).getStringExtra("body");
	}

	/** Opens the identity tab, waits for its actions and presses the one of that name. */
	private void press(int action) {
		IdentityListActivity tab = Robolectric.buildActivity(IdentityListActivity.class).setup().get();
		// Rows exist only once the adapter is set, so the test waits for it, then drains the
		// activities the tab itself started so that later Harness.take calls see only those the
		// pressed action starts.
		Harness.await(() -> tab.getListView().getAdapter() != null);
		while (shadowOf(tab).getNextStartedActivity() != null);
		ListAdapter rows = tab.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Compares each IdentityAction's name with the string resource; the first match is
			// clicked.
			if (((IdentityAction) rows.getItem(i)).getName().equals(context.getString(action))) {
				shadowOf(tab.getListView()).performItemClick(i);
				return;
			}
		}
		// Reached only when no row carries that label.
		fail("no action " + context.getString(action));
	}

	private static void caid(CaidEntryActivity screen, String digits) {
		// The hidden fake field takes the keystrokes. It is emptied first so earlier input does
		// not join the new digits, and each character is appended as a separate edit, the way
		// typed keys arrive.
		EditText fake = screen.findViewById(R.id.activity_caid_entry_edit_text_fake);
		fake.setText("");
		for (char c : digits.toCharArray()) fake.append(String.valueOf(c));
		screen.findViewById(R.id.activity_caid_send_button).performClick();
	}

	private String digits() {
		return server.user(MOBILE).getCaid().replace("-", "");
	}

	private String wrongDigits() {
		String right = digits();
		// Keeps the first 19 digits and replaces the 20th with one that surely differs: '0'
		// becomes '1' and any other digit becomes '0'. If the real CAID ends in 7, for example,
		// the wrong one ends in 0.
		return right.substring(0, 19) + (right.charAt(19) == '0' ? '1' : '0');
	}

	private boolean signs(String pin) throws Exception {
		String ticket = server.issueTicket(MOBILE);
		String sig;
		try {
			sig = Crypt.sign(context, ticket, pin, MOBILE);
		} catch (InvalidKeyException e) {
			return false;
		}
		return Harness.post(server, "/verification/user", "ticket", ticket, "sig", sig).getInt("error") == 0;
	}

	@Test
	public void confirmAccreditationTakesTheCaidAndStoresTheNewKeyUnderThePin() throws Exception {
		Harness.identity(server, context, MOBILE, DOC, 1234, Mobile.STATUS_REGISTERED);
		press(R.string.confirm_acreditation);
		CaidEntryActivity entry = Harness.open(CaidEntryActivity.class);
		// The wrong CAID and the key registered before accreditation are captured before any
		// input, for the checks below.
		String wrong = wrongDigits();
		PublicKey registered = server.user(MOBILE).getPublicKey();

		EditText fake = entry.findViewById(R.id.activity_caid_entry_edit_text_fake);
		View send = entry.findViewById(R.id.activity_caid_send_button);
		// Types 19 digits and a non-digit: send must stay hidden, and field five must show only
		// digits 16 to 18, so the x was not taken.
		fake.append(wrong.substring(0, 19) + "x");
		assertEquals(View.INVISIBLE, send.getVisibility());
		assertEquals(wrong.substring(16, 19), ((TextView) entry.findViewById(R.id.activity_caid_entry_edit_text_five)).getText().toString());
		// The 20th digit completes the CAID and the extra 9 is dropped: the field holds exactly
		// the wrong CAID and send appears. Field two holds digits 4 to 7, so the digits fill
		// groups of four.
		fake.append(wrong.substring(19) + "9");
		assertEquals(wrong, fake.getText().toString());
		assertEquals(View.VISIBLE, send.getVisibility());
		assertEquals(wrong.substring(4, 8), ((TextView) entry.findViewById(R.id.activity_caid_entry_edit_text_two)).getText().toString());
		send.performClick();
		assertEquals(context.getString(R.string.info_103), popup());
		assertEquals(1, Mobile.getStatus(context));
		assertEquals(1, server.user(MOBILE).getStatus());
		// An IME done action with only 19 digits comes before the next wrong attempt, which caid
		// starts over from an empty field.
		fake.setText(digits());
		fake.getText().delete(19, 20);
		fake.onEditorAction(EditorInfo.IME_ACTION_DONE);
		caid(entry, wrong);
		assertEquals(context.getString(R.string.info_103), popup());
		assertEquals(1, server.user(MOBILE).getStatus());

		caid(entry, digits());
		Harness.pin(Harness.open(CancellablePinEntryActivity.class), "1234");
		assertEquals(2, Mobile.getStatus(context));
		assertEquals(2, server.user(MOBILE).getStatus());
		assertNotEquals(registered, server.user(MOBILE).getPublicKey());
		assertTrue(signs("1234"));
	}

	@Test
	public void confirmAccreditationRightAfterAnotherPinEntryStillAsksThePinAndSavesTheKey() throws Exception {
		Harness.identity(server, context, MOBILE, DOC, 1234, Mobile.STATUS_REGISTERED);
		// A PIN entered for edit profile just before must not let confirmation skip its own PIN
		// screen: Harness.open would time out if that screen never started.
		press(R.string.edit_profile);
		Harness.pin(Harness.open(CancellablePinEntryActivity.class), "1234");
		press(R.string.confirm_acreditation);
		caid(Harness.open(CaidEntryActivity.class), digits());
		Harness.pin(Harness.open(CancellablePinEntryActivity.class), "1234");
		assertEquals(2, Mobile.getStatus(context));
		assertTrue(signs("1234"));
	}

	@Test
	public void recoverOnANewPhoneVerifiesThePhoneAndTakesTheCaidAndANewPin() throws Exception {
		Harness.identity(server, context, MOBILE, DOC, 1234, Mobile.STATUS_ACCREDITED);
		Mobile.clearAll(context);
		press(R.string.recover_identity);
		VerifyPhoneActivity verify = Harness.open(VerifyPhoneActivity.class);
		((EditText) verify.findViewById(R.id.verify_phone_phone_edit_text)).setText(MOBILE.substring(3));
		// The number is entered without the "+34" that setUp set as the country code.
		verify.findViewById(R.id.verify_phone_ok_btn).performClick();
		CheckVerificationActivity check = Harness.open(CheckVerificationActivity.class);
		((EditText) check.findViewById(R.id.activity_check_verification_code)).setText(Util.getStringPreference("token", context));
		// The verification code is taken from the "token" preference and sent.
		check.findViewById(R.id.activity_check_verification_send_code_btn).performClick();

		caid(Harness.open(CaidEntryActivity.class), digits());
		CancellablePinEntryActivity screen = Harness.open(CancellablePinEntryActivity.class);
		Harness.pin(screen, "5678");
		Harness.pin(screen, "5678");
		assertEquals(2, Mobile.getStatus(context));
		assertEquals(MOBILE, Mobile.getMobile(context));
		assertEquals("phone-4", server.user(MOBILE).getPhoneId());
		assertTrue(signs("5678"));
	}

	@Test
	public void changePinReencryptsTheKeyAndRefusesTheSamePin() throws Exception {
		Harness.identity(server, context, MOBILE, DOC, 1234, Mobile.STATUS_ACCREDITED);
		press(R.string.changePIN);
		CancellablePinEntryActivity screen = Harness.open(CancellablePinEntryActivity.class);
		// Old PIN, then the same PIN again as the new one: the first-detail popup shows that the
		// same PIN is refused.
		Harness.pin(screen, "1234");
		Harness.pin(screen, "1234");
		assertEquals(context.getString(R.string.activity_pin_entry_first_detail), popup());
		// A different new PIN, typed twice, ends the screen; the key now opens with 5678 and no
		// longer with 1234.
		Harness.pin(screen, "5678");
		Harness.pin(screen, "5678");
		assertTrue(screen.isFinishing());
		assertTrue(signs("5678"));
		assertFalse(signs("1234"));
	}

	@Test
	public void anAbandonedPinChangeCostsNoAttempts() throws Exception {
		Harness.identity(server, context, MOBILE, DOC, 1234, Mobile.STATUS_REGISTERED);
		press(R.string.changePIN);
		CancellablePinEntryActivity screen = Harness.open(CancellablePinEntryActivity.class);
		// The old PIN is right, then come two pairs of new PINs that do not match, then back:
		// mismatched confirmations must not count as failed attempts.
		Harness.pin(screen, "1234");
		Harness.pin(screen, "5678");
		Harness.pin(screen, "5679");
		Harness.pin(screen, "5678");
		Harness.pin(screen, "5679");
		screen.onBackPressed();
		press(R.string.changePIN);
		// A wrong PIN on the next change costs one attempt, so 3 less 1 leaves 2, and the status
		// stays at 1.
		Harness.pin(Harness.open(CancellablePinEntryActivity.class), "1111");
		assertEquals(1, Mobile.getStatus(context));
		assertEquals(2, Mobile.getRemainingAttempts(context));
	}

	@Test
	public void blockAsksThePinAndAConfirmationAndLocksAtTheServer() throws Exception {
		Harness.identity(server, context, MOBILE, DOC, 1234, Mobile.STATUS_ACCREDITED);
		press(R.string.block_identity);
		CancellablePinEntryActivity screen = Harness.open(CancellablePinEntryActivity.class);
		// The right PIN, then accepting the popup, sends the lock; the status changes
		// asynchronously, hence the wait.
		Harness.pin(screen, "1234");
		Harness.answer(screen, R.id.activity_popup_two_buttons_message_accept);
		Harness.await(() -> Mobile.getStatus(context) == 3);
		assertEquals(3, server.user(MOBILE).getStatus());
	}

	@Test
	public void unblockTakesTheCaidAndANewPin() throws Exception {
		Harness.identity(server, context, MOBILE, DOC, 1234, Mobile.STATUS_BLOCKED);
		press(R.string.unblock_identity);
		CaidEntryActivity entry = Harness.open(CaidEntryActivity.class);
		caid(entry, wrongDigits());
		assertEquals(context.getString(R.string.unlock_102), popup());
		assertEquals(3, server.user(MOBILE).getStatus());
		caid(entry, digits());
		CancellablePinEntryActivity screen = Harness.open(CancellablePinEntryActivity.class);
		// Mismatched new PINs give the not-match popup; a matching pair then restores status 2 on
		// both sides, with the key under 5678.
		Harness.pin(screen, "5678");
		Harness.pin(screen, "5679");
		assertEquals(context.getString(R.string.activity_pin_identity_pin_not_match), popup());
		Harness.pin(screen, "5678");
		Harness.pin(screen, "5678");
		assertEquals(2, Mobile.getStatus(context));
		assertEquals(2, server.user(MOBILE).getStatus());
		assertTrue(signs("5678"));
	}

	@Test
	public void unsubscribeRevokesAndClearsThePhone() throws Exception {
		Harness.identity(server, context, MOBILE, DOC, 1234, Mobile.STATUS_ACCREDITED);
		press(R.string.unsubscribe);
		CancellablePinEntryActivity screen = Harness.open(CancellablePinEntryActivity.class);
		Harness.pin(screen, "1234");
		Harness.answer(screen, R.id.activity_popup_two_buttons_message_accept);
		Harness.await(() -> server.user(MOBILE) == null && Mobile.getMobile(context).isEmpty());
		assertEquals(0, Mobile.getStatus(context));
		assertFalse(Mobile.checkPinWithoutPenalty(context, 1234));
		try {
			Crypt.sign(context, "ticket", "1234", MOBILE);
			fail("the key is still stored");
		} catch (InvalidKeyException expected) {
		}
	}

	@Test
	public void aCancelledConfirmationChangesNothingAndARecentPinIsNotAskedAgain() throws Exception {
		Harness.identity(server, context, MOBILE, DOC, 1234, Mobile.STATUS_ACCREDITED);
		press(R.string.unsubscribe);
		CancellablePinEntryActivity screen = Harness.open(CancellablePinEntryActivity.class);
		Harness.pin(screen, "1234");
		// Cancelling the confirmation ends the PIN screen and keeps status 2 on both sides.
		Harness.answer(screen, R.id.activity_popup_two_buttons_message_cancel);
		assertTrue(screen.isFinishing());
		assertEquals(2, Mobile.getStatus(context));
		assertEquals(2, server.user(MOBILE).getStatus());

		press(R.string.block_identity);
		// No PIN is typed here: the popup is answered at once, because the PIN entered moments
		// before still counts within the loginTime set in setUp.
		Harness.answer(Harness.open(CancellablePinEntryActivity.class), R.id.activity_popup_two_buttons_message_accept);
		Harness.await(() -> Mobile.getStatus(context) == 3);
		assertEquals(3, server.user(MOBILE).getStatus());
	}

	@Test
	public void threeWrongPinsLockAnAccreditedIdentityAndRevokeARegisteredOne() throws Exception {
		Harness.identity(server, context, MOBILE, DOC, 1234, Mobile.STATUS_ACCREDITED);
		press(R.string.changePIN);
		CancellablePinEntryActivity screen = Harness.open(CancellablePinEntryActivity.class);
		// The attempts label counts down 3, 2, 1 with each wrong PIN; the third wrong PIN moves an
		// accredited identity to 3 on both sides.
		TextView attempts = screen.findViewById(R.id.activity_pin_entry_explain_attempts);
		assertEquals(context.getString(R.string.activity_pin_entry_attempts_3), attempts.getText().toString());
		Harness.pin(screen, "1111");
		assertEquals(context.getString(R.string.activity_pin_entry_attempts_2), attempts.getText().toString());
		Harness.pin(screen, "1111");
		assertEquals(context.getString(R.string.activity_pin_entry_attempts_1), attempts.getText().toString());
		Harness.pin(screen, "1111");
		Harness.await(() -> Mobile.getStatus(context) == 3);
		assertEquals(3, server.user(MOBILE).getStatus());

		Harness.identity(server, context, "+34600000005", "87654321X", 1234, Mobile.STATUS_REGISTERED);
		press(R.string.changePIN);
		screen = Harness.open(CancellablePinEntryActivity.class);
		Harness.pin(screen, "1111");
		Harness.pin(screen, "1111");
		Harness.pin(screen, "1111");
		Harness.await(() -> Mobile.getStatus(context) == 0);
		assertNull(server.user("+34600000005"));
	}
}
