/*
 * Robolectric tests for PreferencesListActivity, which needs no server. The screen is opened with
 * the intent MainTabActivity's preferences tab holds, so it gets the same extras as in the app.
 * The first test taps rows by position and checks the intent each one starts: 0 contact mail, 1
 * share, 2 to 4 web pages and 5 the inert version row. The contact row is tried both with and
 * without a mail handler. The second test changes the language through the dialog and follows the
 * restart back into the tab to check its texts.
 */
package es.valridor.idbcn.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.MainTabActivity;
import es.valridor.idbcn.ui.PopupMessageActivity;
import es.valridor.idbcn.ui.WebViewActivity;
import es.valridor.idbcn.util.Mobile;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The preferences tab as MainTabActivity hands it on. */
	private PreferencesListActivity open() {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The tab spec is found by its tag, the preferences string, and its content intent is
		// reused unchanged.
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(context.getString(R.string.preferences))).getContentAsIntent();
		return Robolectric.buildActivity(PreferencesListActivity.class, tab).setup().get();
	}

	private static void tap(ListView list, int position) {
		// getView builds the row from the adapter without a recycled view, so rows need no layout
		// before being tapped.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void rowsOpenMailShareAndPagesAndTheVersionRowIsInert() throws Exception {
		PreferencesListActivity prefs = open();
		ListView list = prefs.getListView();

		tap(list, 1);
		Intent chooser = shadowOf(prefs).getNextStartedActivity();
		// Sharing goes through a chooser, and the actual plain-text intent is wrapped in
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		assertEquals(context.getString(R.string.activity_preferences_email_recommend_body), share.getStringExtra(Intent.EXTRA_TEXT));

		// Rows 2, 3 and 4 in order, each with its expected header title and URL resource.
		int[][] pages = {{R.string.activity_preferences_idBCN_title, R.string.urlHome}, {R.string.activity_preferences_help_title, R.string.urlHelp},
				{R.string.activity_preferences_conditions_title, R.string.urlLegal_preferences}};
		for (int i = 0; i < pages.length; i++) {
			tap(list, 2 + i);
			Intent page = shadowOf(prefs).getNextStartedActivity();
			// Each started intent is built into a WebViewActivity to check the header text and the
			// last URL its WebView loaded.
			WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
			assertEquals(context.getString(pages[i][0]), ((TextView) web.findViewById(R.id.header_title)).getText().toString());
			assertEquals(context.getString(pages[i][1]), shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		}

		// as on a phone: a start that nothing resolves throws
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// With checkActivities on and no mail handler installed, the contact row shows
		// PopupMessageActivity with the email error text.
		tap(list, 0);
		Intent alert = shadowOf(prefs).getNextStartedActivity();
		assertEquals(PopupMessageActivity.class.getName(), alert.getComponent().getClassName());
		assertEquals(context.getString(R.string.activity_preferences_email_error), alert.getStringExtra("body"));

		// An activity registered for ACTION_SEND with type message/rfc822 and the default category
		// lets the same tap resolve. The row then starts the send intent itself.
		IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
		mail.addDataType("message/rfc822");
		mail.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName mailApp = new ComponentName("mail.app", "mail.app.Send");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(mailApp);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
		tap(list, 0);
		Intent send = shadowOf(prefs).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The contact recipient is the first entry of EXTRA_EMAIL.
		assertEquals(context.getString(R.string.activity_preferences_email_contact_recipient), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Row 5 shows the version title formatted with "1.1.4". It is disabled in the adapter, so
		// a tap on it starts nothing.
		assertEquals(context.getString(R.string.activity_preferences_version_title, "1.1.4"),
				((TextView) list.getAdapter().getView(5, null, list).findViewById(R.id.activity_preferences_list_item_title)).getText().toString());
		assertFalse(list.getAdapter().isEnabled(5));
		tap(list, 5);
		assertNull(shadowOf(prefs).getNextStartedActivity());
	}

	@Test
	public void languageDialogChecksTheLanguageAndRestartsTheAppInTheChosenOne() {
		// Resets the stored language before opening; the label and the dialog are then expected to
		// show Catalan.
		Mobile.setDefaultLanguage(context);
		PreferencesListActivity prefs = open();
		assertEquals(context.getString(R.string.dialog_language_catalan), ((TextView) prefs.findViewById(R.id.dialog_language_application_language)).getText().toString());

		prefs.findViewById(R.id.dialog_language_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		RadioGroup group = dialog.findViewById(R.id.language_radio_group);
		assertEquals(R.id.dialog_language_catalan_button, group.getCheckedRadioButtonId());
		// Opening the dialog only shows it and starts no activity.
		assertNull(shadowOf(prefs).getNextStartedActivity());

		// Choosing Spanish stores "es", closes the dialog and restarts MainTabActivity with
		// FLAG_ACTIVITY_CLEAR_TOP.
		dialog.findViewById(R.id.dialog_language_spanish_button).performClick();
		assertEquals("es", Mobile.getLanguage(context));
		assertFalse(dialog.isShowing());
		Intent restart = shadowOf(prefs).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// The test's context keeps its own locale. A Spanish configuration context is built to
		// look up the tab tag and the row texts as the restarted app shows them.
		Configuration es = new Configuration(context.getResources().getConfiguration());
		es.setLocale(new Locale("es"));
		Context spanish = context.createConfigurationContext(es);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, restart).setup().get();
		Intent tab = shadowOf(shadowOf(main.getTabHost()).getSpecByTag(spanish.getString(R.string.preferences))).getContentAsIntent();
		PreferencesListActivity again = Robolectric.buildActivity(PreferencesListActivity.class, tab).setup().get();
		ListView list = again.getListView();
		assertEquals(spanish.getString(R.string.activity_preferences_contact_title),
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.activity_preferences_list_item_title)).getText().toString());
		assertEquals(spanish.getString(R.string.dialog_language_title),
				((TextView) ((ViewGroup) again.findViewById(R.id.dialog_language_button)).getChildAt(0)).getText().toString());
		// The language label is compared with the string from the unchanged context, not the
		// Spanish one.
		assertEquals(context.getString(R.string.dialog_language_spanish), ((TextView) again.findViewById(R.id.dialog_language_application_language)).getText().toString());
	}
}
