/*
 * Robolectric tests for phone verification, registration and the profile form, against the local
 * IdServer from Harness. setUp fixes the Android ID and clears the PIN Mobile holds in a static
 * field. It also stores a confirmed legal version and an appointment time. Each test walks from
 * screen to screen: it takes the next started intent, builds that activity from it and, where a
 * result is needed, hands the result back to the caller. fill drives the whole form, including its
 * document-type dialog and date picker. Results are checked on screen and in the server's stored
 * user.
 */
package es.valridor.idbcn.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.android.network.Crypt;
import es.valridor.idbcn.Harness;
import es.valridor.idbcn.identity.IdentityListActivity;
import es.valridor.idbcn.ui.CancellablePinEntryActivity;
import es.valridor.idbcn.util.Config;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.Util;

import java.security.Signature;
import java.util.Base64;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.IdServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Ids of the NIF and NIE choices in the document-type dialog, passed to fill as its type.
	 */
	private static final int NIF = R.id.dialog_document_type_check_nif, NIE = R.id.dialog_document_type_check_nie;
	private static final String MAIL = "anna@mail.example", BORN = "20/10/1990";

	private IdServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = Harness.startServer();
		context = RuntimeEnvironment.getApplication();
		// Registration sends this Android ID as the phone id, and the first test expects "phone-1"
		// on the server.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
		// lastPin is static, so a PIN left by an earlier test is cleared.
		Mobile.lastPin = "";
		Mobile.setConfirmedVersion(context, Config.V_LEGAL);
		Util.savePreference(Util.APPOINTMENT_TIME, System.currentTimeMillis(), context);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Builds the activity the screen started last (the oldest start not yet taken). */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once if the screen started a different activity than the test expects.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String popup(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getStringExtra("body");
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static void type(Activity activity, int field, String value) {
		((TextView) activity.findViewById(field)).setText(value);
	}

	private static View docType(Activity profile) {
		// The document-type control is found by its tag, the activity_profile_document_type
		// string.
		return profile.getWindow().getDecorView().findViewWithTag(profile.getString(R.string.activity_profile_document_type));
	}

	private static void fill(Activity profile, int type, String doc, String email, String birthday, String alias) {
		type(profile, R.id.activity_profile_field_content_name, "Anna");
		type(profile, R.id.activity_profile_field_content_surname, "Puig");
		type(profile, R.id.activity_profile_field_content_document, doc);
		type(profile, R.id.activity_profile_field_content_email, email);
		type(profile, R.id.activity_profile_field_content_alias, alias);
		docType(profile).performClick();
		// Clicking the control opens a dialog, which is then the latest one, and the chosen NIF or
		// NIE button is clicked in it.
		ShadowDialog.getLatestDialog().findViewById(type).performClick();
		String[] day = birthday.split("/");
		click(profile, R.id.birthday_Button);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The birthday is "dd/mm/yyyy", and DatePicker months start at 0. So "20/10/1990" becomes
		// updateDate(1990, 9, 20).
		picker.updateDate(Integer.parseInt(day[2]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[0]));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the picker's positive button before the
		// form is sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newPhoneRegistersWithVerifiedPhoneProfileAndPin() throws Exception {
		IdentityListActivity identity = Robolectric.buildActivity(IdentityListActivity.class).setup().get();
		shadowOf(identity.getListView()).performItemClick(0);
		ActivityController<VerifyPhoneActivity> controller = Robolectric.buildActivity(VerifyPhoneActivity.class, shadowOf(identity).getNextStartedActivity()).setup();
		VerifyPhoneActivity verify = controller.get();
		click(verify, R.id.verify_phone_select_country_btn);
		CountryCodeListActivity countries = next(verify, CountryCodeListActivity.class);
		ListView list = countries.getListView();
		int andorra = 0;
		while (!"Andorra".equals(((Country) list.getAdapter().getItem(andorra)).getCountryName())) andorra++;
		shadowOf(list).performItemClick(andorra);
		assertTrue(countries.isFinishing());
		// Pausing and resuming the verify screen makes it show the chosen country, "+376 Andorra".
		controller.pause().resume();
		assertEquals("+376 Andorra", ((TextView) verify.findViewById(R.id.verify_phone_select_country_btn)).getText().toString());

		// Five digits, "31234", are refused with the phone error. Six, "312345", are accepted.
		type(verify, R.id.verify_phone_phone_edit_text, "31234");
		click(verify, R.id.verify_phone_ok_btn);
		assertEquals(verify.getString(R.string.verify_phone_phone_error), popup(verify));
		type(verify, R.id.verify_phone_phone_edit_text, "312345");
		click(verify, R.id.verify_phone_ok_btn);
		// Sending waits on the server, so the test polls until the screen finishes.
		Harness.await(verify::isFinishing);

		CheckVerificationActivity check = next(verify, CheckVerificationActivity.class);
		// the app makes the code it asks the stand-in to send, and keeps it to compare
		type(check, R.id.activity_check_verification_code, Util.getStringPreference(Util.TOKEN, context));
		// The typed code is the TOKEN preference itself. The stored mobile then joins code and
		// number without a space, "+376312345".
		click(check, R.id.activity_check_verification_send_code_btn);
		assertEquals("+376312345", Mobile.getMobile(context));

		ProfileListActivity profile = next(check, ProfileListActivity.class);
		// "12345678A" is refused with the NIF error first. The document is then corrected to
		// "12345678Z" and sent again.
		fill(profile, NIF, "12345678A", MAIL, BORN, "anna");
		click(profile, R.id.activity_profile_accept_conditions_check);
		click(profile, R.id.activity_profile_send_button);
		assertEquals(profile.getString(R.string.activity_profile_nif_error), popup(profile));
		type(profile, R.id.activity_profile_field_content_document, "12345678Z");
		click(profile, R.id.activity_profile_send_button);
		Harness.await(profile::isFinishing);

		CancellablePinEntryActivity pin = next(profile, CancellablePinEntryActivity.class);
		Harness.pin(pin, "27182718");
		// Entering the PIN finishes the screen and sets the phone to registered, which the server
		// stores as status 1.
		assertTrue(pin.isFinishing());
		assertEquals(Mobile.STATUS_REGISTERED, Mobile.getStatus(context));
		server.Identity user = server.user("+376312345");
		assertEquals(1, user.getStatus());
		assertEquals("phone-1", user.getPhoneId());
		// A signature made by Crypt.sign with "2718" over "ticket" must verify against the public
		// key the server stored. The MIME decoder accepts line breaks in the Base64 text.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(user.getPublicKey());
		signature.update("ticket".getBytes());
		assertTrue(signature.verify(Base64.getMimeDecoder().decode(Crypt.sign(context, "ticket", "2718", "+376312345"))));
	}

	@Test
	public void wrongCodeThreeTimesEndsTheVerification() {
		// The stored code is "12345", and every attempt types "54321".
		Util.savePreference(Util.TOKEN, "12345", context);
		Intent intent = new Intent(context, CheckVerificationActivity.class).putExtra("phone", "+34600111222")
				.putExtra("nextActivity", ProfileListActivity.class.getName());
		CheckVerificationActivity check = Robolectric.buildActivity(CheckVerificationActivity.class, intent).setup().get();
		int[] messages = {R.string.activity_check_verification_code_error_message_two,
				R.string.activity_check_verification_code_error_message_one, R.string.activity_check_verification_ko};
		// Three wrong codes give, in turn, two tries left, one try left and failure. The screen
		// then finishes without starting the profile, and the stored mobile is cleared to an empty
		// string.
		for (int message : messages) {
			type(check, R.id.activity_check_verification_code, "54321");
			click(check, R.id.activity_check_verification_send_code_btn);
			assertEquals(check.getString(message), popup(check));
		}
		assertTrue(check.isFinishing());
		assertNull(shadowOf(check).getNextStartedActivity());
		assertEquals("", Mobile.getMobile(context));
	}

	@Test
	public void profileAfterThePinShowsTheServerDataLockedByStatusAndSendsAnEdit() throws Exception {
		// for status 1 and 2: whether name, document, document type, birthday and e-mail are editable
		boolean[][] editable = {null, {true, false, false, true, true}, {false, false, false, false, true}};
		for (int status = 1; status <= 2; status++) {
			String mobile = "+34 64000000" + status;
			// The document is built per status: "00000001R" for 1 and "00000002W" for 2.
			Harness.identity(server, context, mobile, "0000000" + status + "RW".charAt(status - 1), 1234, status);
			IdentityListActivity identity = Robolectric.buildActivity(IdentityListActivity.class).setup().get();
			Harness.await(() -> identity.getListView().getAdapter() != null);
			// Row 0 of the identity tab asks for the PIN before opening the profile.
			shadowOf(identity.getListView()).performItemClick(0);
			Intent ask = shadowOf(identity).getNextStartedActivity();
			CancellablePinEntryActivity pin = Robolectric.buildActivity(CancellablePinEntryActivity.class, ask).setup().get();
			Harness.pin(pin, "1234");
			shadowOf(identity).receiveResult(ask, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());

			ProfileListActivity profile = next(identity, ProfileListActivity.class);
			TextView email = profile.findViewById(R.id.activity_profile_field_content_email);
			// The form is filled from the server, so the test waits for the e-mail to appear.
			Harness.await(() -> MAIL.equals(email.getText().toString()));
			View[] fields = {profile.findViewById(R.id.activity_profile_field_content_name),
					profile.findViewById(R.id.activity_profile_field_content_document), docType(profile),
					profile.findViewById(R.id.birthday_Button), email};
			assertEquals("Anna", ((TextView) fields[0]).getText().toString());
			assertEquals(BORN, ((TextView) fields[3]).getText().toString());
			// The message "status/index" names the failing field; for example, "2/4" is the e-mail
			// at status 2.
			for (int i = 0; i < fields.length; i++) assertEquals(status + "/" + i, editable[status][i], fields[i].isEnabled());
			email.setText("anna.puig@mail.example");
			click(profile, R.id.activity_profile_send_button);
			// After sending, the profile finishes and shows the update message. The server then
			// holds the new e-mail.
			Harness.await(profile::isFinishing);
			assertEquals(profile.getString(R.string.activity_profile_update), popup(profile));
			assertEquals("anna.puig@mail.example", server.user(mobile).getEmail());
		}
	}

	@Test
	public void formRefusesWrongDocumentLettersEmailAgeAndAlias() throws Exception {
		// A stored mobile lets the form be opened directly, without verification.
		Mobile.setMobile(context, "+34 650000000");
		ProfileListActivity profile = Robolectric.buildActivity(ProfileListActivity.class).setup().get();
		click(profile, R.id.activity_profile_accept_conditions_check);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.YEAR, -14);
		// age14 is the date exactly 14 years before today, and under14 is one day later, so that
		// person is one day short of 14.
		String age14 = String.format("%1$td/%1$tm/%1$tY", day);
		day.add(Calendar.DAY_OF_MONTH, 1);
		String under14 = String.format("%1$td/%1$tm/%1$tY", day);
		// Sixteen characters, refused as too long; its last fifteen characters are accepted at the
		// end.
		String long16 = "abcdefghijklmnop";
		// a valid entry shows the next check's message: the alias one, when the alias is too long
		Object[][] cases = {
				{NIF, "12345678A", MAIL, BORN, "anna", R.string.activity_profile_nif_error},
				{NIF, "12345678Z", MAIL, BORN, long16, R.string.activity_profile_alias_too_long_error},
				{NIE, "Y1234567Z", MAIL, BORN, "anna", R.string.activity_profile_nie_error},
				{NIE, "X0000000T", MAIL, BORN, "anna", R.string.activity_profile_nie_error},
				{NIE, "Y1234567X", MAIL, BORN, long16, R.string.activity_profile_alias_too_long_error},
				{NIF, "12345678Z", "anna.mail.example", BORN, "anna", R.string.activity_profile_email_error},
				{NIF, "12345678Z", MAIL, under14, "anna", R.string.activity_profile_birthday_error},
				{NIF, "12345678Z", MAIL, age14, long16, R.string.activity_profile_alias_too_long_error}};
		// Each case fills the whole form and sends it, then expects the popup text. The assertion
		// message lists the entered values.
		for (Object[] c : cases) {
			fill(profile, (Integer) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
			click(profile, R.id.activity_profile_send_button);
			assertEquals(c[1] + " " + c[2] + " " + c[3] + " " + c[4], profile.getString((Integer) c[5]), popup(profile));
		}
		// A valid NIE, a birthday exactly 14 years ago and a 15-character alias pass every check.
		// The test waits until the server stores the user.
		fill(profile, NIE, "Y1234567X", MAIL, age14, long16.substring(1));
		click(profile, R.id.activity_profile_send_button);
		Harness.await(() -> server.user("+34 650000000") != null);
	}
}
