/*
 * Shows the preferences screen: a fixed list of six rows plus a button that opens a language
 * picker. onCreate applies the language, labels the current language, builds the rows and wires a
 * click handler. That handler opens a web page in WebViewActivity, composes a contact email, or
 * offers a share chooser, and logs an analytics event for each of these. The language picker is a
 * managed dialog: onCreateDialog builds it once, onPrepareDialog checks the current language
 * before each showing, and a real change restarts MainTabActivity.
 */
package es.valridor.idbcn.preference;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import com.flurry.android.FlurryAgent;

import es.valridor.idbcn.MainTabActivity;
import es.valridor.idbcn.ui.WebViewActivity;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferencesListActivity extends ListActivity {
	private List<PreferencesAction> items = new ArrayList<PreferencesAction>();
	/**
	 * Reused for every analytics event. Each caller clears it first, so an event carries only its
	 * own single key.
	 */
	Map<String, String> preferences_action_param = new HashMap<String, String>();
	private TextView applicationLanguage;
	/**
	 * True while onPrepareDialog checks a radio button from code, so the change listener does not
	 * treat that as a user choice.
	 */
	private boolean ignore = false;

	private static final int DIALOG_LANGUAGE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate and setContentView, so it comes before any layout or string
		// is loaded in this activity.
		Mobile.updateLanguage(getApplicationContext());
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_preferences);

		// Must follow setContentView, because it looks up the label view in that layout.
		getCurrentLanguage();
		getPreferencesItems();

	    PreferencesAdapter adaptador = new PreferencesAdapter(this, items);

		ListView listItems = getListView();

		listItems.setAdapter(adaptador);

		listItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id){
				// Type 0 rows (visit, help and conditions) open their URL with the row name as the
				// title. Other rows are matched by their id instead.
				if(items.get(position).getType() == 0){
					preferences_action_param.clear();
					preferences_action_param.put("action", "web");
					FlurryAgent.logEvent("preferences", preferences_action_param);
					Intent intent = new Intent(PreferencesListActivity.this, WebViewActivity.class);
					intent.putExtra("webURL", items.get(position).getPreferenceURL());
					intent.putExtra("title", items.get(position).getPreferenceName());
					startActivity(intent);

				} else if (items.get(position).getPreferenceId() == Util.PREFERENCE_CONTACT_IDBCN) {
					preferences_action_param.clear();
					preferences_action_param.put("action", "contact");
					FlurryAgent.logEvent("preferences", preferences_action_param);
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL  , new String[]{getApplicationContext().getString(R.string.activity_preferences_email_contact_recipient)});
					i.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getString(R.string.activity_preferences_email_contact_subject));
					i.putExtra(Intent.EXTRA_TEXT   , getApplicationContext().getString(R.string.activity_preferences_email_contact_body));
					// If no app handles message/rfc822, startActivity throws, and an error alert
					// is shown instead of the activity crashing.
					try {
					    startActivity(i);
					} catch (ActivityNotFoundException ex) {
						Util.alertError(getApplicationContext(),
								getResources().getString(R.string.activity_preferences_email_error));
					}
				} else if (items.get(position).getPreferenceId() == Util.PREFERENCE_RECOMMEND) {
					preferences_action_param.clear();
					preferences_action_param.put("action", "recommend");
					FlurryAgent.logEvent("preferences", preferences_action_param);
					Intent sharingIntent = new Intent(Intent.ACTION_SEND);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getString(R.string.activity_preferences_email_recommend_subject));
					String shareBody = getString(R.string.activity_preferences_email_recommend_body);
					sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
					try {
						// The chooser lists the apps that accept plain text. A failure reuses the
						// same error message as the contact email.
						startActivity(Intent.createChooser(sharingIntent, getApplicationContext().getString(R.string.activity_preferences_recommend_title)));
					} catch (ActivityNotFoundException ex) {
						Util.alertError(getApplicationContext(),
								getResources().getString(R.string.activity_preferences_email_error));
					}
				}
			}
		});


		LinearLayout changeLanguage = (LinearLayout)findViewById(R.id.dialog_language_button);
		changeLanguage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The first call builds the dialog through onCreateDialog. Every call runs
				// onPrepareDialog before the dialog is shown.
				showDialog(DIALOG_LANGUAGE);
			}
		});
	}

	/**
	 * Adds the rows in a fixed order, which sets their list positions: contact 0, recommend 1,
	 * visit 2, help 3, conditions 4, version 5. The adapter relies on version being at position 5.
	 * The URL of a type 1 row is never read by the click handler.
	 */
	private void getPreferencesItems(){
		PreferencesAction contact = new PreferencesAction(getApplicationContext().getString(R.string.activity_preferences_contact_title),
				"www.bcn.cat", 1,Util.PREFERENCE_CONTACT_IDBCN);
		PreferencesAction recommend = new PreferencesAction(getApplicationContext().getString(R.string.activity_preferences_recommend_title),
				"www.bcn.cat", 1,Util.PREFERENCE_RECOMMEND);
		PreferencesAction visit = new PreferencesAction(getApplicationContext().getString(R.string.activity_preferences_idBCN_title),
				getApplicationContext().getString(R.string.urlHome), 0, Util.PREFERENCE_VISIT);		
		PreferencesAction help = new PreferencesAction(getApplicationContext().getString(R.string.activity_preferences_help_title),
				getApplicationContext().getString(R.string.urlHelp), 0, Util.PREFERENCE_HELP);		
		PreferencesAction conditions = new PreferencesAction(getApplicationContext().getString(R.string.activity_preferences_conditions_title),
				getApplicationContext().getString(R.string.urlLegal_preferences), 0, Util.PREFERENCE_CONDITIONS);
		
		// This fallback is shown only if the package lookup below fails.
		String v = "1.1.4";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			v = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The version name is passed as a format argument into the title string.
		PreferencesAction version = new PreferencesAction(getApplicationContext().getString(R.string.activity_preferences_version_title, v),
				"www.bcn.cat", 1,Util.PREFERENCE_VERSION);
		items.add(contact);
		items.add(recommend);
		items.add(visit);
		items.add(help);
		items.add(conditions);
		items.add(version);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_LANGUAGE:
			// Checking a button below fires the change listener. The flag makes the listener skip
			// those calls, and it is cleared once the current language is shown.
			ignore = true;
			RadioGroup language_group = (RadioGroup) dialog.findViewById(R.id.language_radio_group);
			// A code other than ca, es or en leaves the group's selection unchanged.
			String langCode = Mobile.getLanguage(getApplicationContext());
			if (langCode.equals("ca")) {
				language_group.check(R.id.dialog_language_catalan_button);
			} else if (langCode.equals("es")) {
				language_group.check(R.id.dialog_language_spanish_button);
			} else if (langCode.equals("en")) {
				language_group.check(R.id.dialog_language_english_button);
			}
			ignore = false;
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
		case DIALOG_LANGUAGE:
			d = createLanguageDialog();
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	/**
	 * Builds the language dialog. The listener closes over this dialog so it can cancel it after a
	 * change.
	 */
	private Dialog createLanguageDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_language);

		RadioGroup language_group = (RadioGroup) dialog.findViewById(R.id.language_radio_group);
		language_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (!ignore) {
					// Read before a new language is set, so the check below can tell whether the
					// choice changed anything.
					String langCode = Mobile.getLanguage(getApplicationContext());
					switch (checkedId) {
					case R.id.dialog_language_catalan_button:
							preferences_action_param.clear();
							preferences_action_param.put("language", "ca");
							FlurryAgent.logEvent("change_language", preferences_action_param);
						Mobile.setLanguage(getApplicationContext(), "ca");
						break;
					case R.id.dialog_language_spanish_button:
							preferences_action_param.clear();
							preferences_action_param.put("language", "es");
							FlurryAgent.logEvent("change_language", preferences_action_param);
						Mobile.setLanguage(getApplicationContext(), "es");
						break;
					case R.id.dialog_language_english_button:
							preferences_action_param.clear();
							preferences_action_param.put("language", "en");
							FlurryAgent.logEvent("change_language", preferences_action_param);
						Mobile.setLanguage(getApplicationContext(), "en");
						break;
					}
					// Picking the language already in use leaves the dialog open and does nothing
					// else. A different language closes the dialog and restarts the main screen.
					if (!langCode.equals(Mobile.getLanguage(getApplicationContext()))){
						dialog.cancel();
						ChangeLanguage();
					}
				}
			}
		});
		return dialog;
	}
	
	private void ChangeLanguage(){
		Intent i = new Intent(getBaseContext(), MainTabActivity.class);
		// CLEAR_TOP removes the activities above an existing MainTabActivity in the task, so the
		// user lands back on the main screen.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	/**
	 * Sets the label next to the language button from the stored code. For any other code, the
	 * label keeps its layout text.
	 */
	private void getCurrentLanguage(){

		applicationLanguage = (TextView)findViewById(R.id.dialog_language_application_language);
		String currentLanguage = Mobile.getLanguage(getApplicationContext());

		if(currentLanguage.equals("ca"))
			applicationLanguage.setText(getApplicationContext().getString(R.string.dialog_language_catalan));
		else if (currentLanguage.equals("es"))
			applicationLanguage.setText(getApplicationContext().getString(R.string.dialog_language_spanish));
		else if (currentLanguage.equals("en"))
			applicationLanguage.setText(getApplicationContext().getString(R.string.dialog_language_english));
	}

}
