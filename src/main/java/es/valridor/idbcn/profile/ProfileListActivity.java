/*
 * Runs the profile screen where a user enters or edits identity data, submits it to register, and
 * then gets a certificate issued. On start it may fetch the stored user info and, through
 * onUserInfoResponse and changeMode, fill the fields and lock the ones the current account status
 * does not allow editing. Submitting checks the form with verifyData, then posts it to
 * "/user/register". On success it builds a certificate signing request and posts it to
 * "/user/csr", and it saves the private key only after that call succeeds. Empty fields show a red
 * "<label>" placeholder taken from each view's tag, and loadText and editText strip it back out.
 */
package es.valridor.idbcn.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import com.flurry.android.FlurryAgent;

import es.valridor.android.network.Crypt;
import es.valridor.idbcn.rest.UserInfoRestListener;
import es.valridor.idbcn.rest.UserInfoRestTask;
import es.valridor.idbcn.ui.CancellablePinEntryActivity;
import es.valridor.idbcn.ui.WebViewActivity;
import es.valridor.idbcn.util.Config;
import es.valridor.idbcn.util.DefaultRestTaskListener;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.RTidbcn;
import es.valridor.idbcn.util.User;
import es.valridor.idbcn.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the UserInfoRestListener for the profile fetch started in initializeProfile.
 */
public class ProfileListActivity extends Activity implements UserInfoRestListener{

	/**
	 * The 23 check letters, indexed by number mod 23; used for both NIF and NIE validation.
	 */
	private static final String LETRAS_NIF = "TRWAGMYFPDXBNJZSQVHLCKE";

	private EditText nameEditText;

	private EditText surnameEditText;

	private EditText surname2EditText;

	private EditText documentEditText;

	private EditText emailEditText;

	private EditText aliasEditText;

	private TextView phoneTextView;

	private CheckBox acceptTechnicalConditions;
	
	private CheckBox acceptMunicipalsConditions;

	private User user;

	private Button sendProfileButton;

	/**
	 * Holds the birthday as dd/MM/yyyy text; validateAge and createDateDialog parse this text
	 * back.
	 */
	private EditText birthdayButton;

	/**
	 * Shared static formatter used both to write the picked date and to parse it back, so both
	 * sides agree on the dd/MM/yyyy layout.
	 */
	private static final SimpleDateFormat sdfDay = new  SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);

	private static final int DIALOG_DATE = 0;

	private static final int DIALOG_DOCUMENT = 1;


	/**
	 * Backing date for the picker; set to 18 years before now in onCreate, then updated by each
	 * picked date.
	 */
	private Calendar birthday;

	/**
	 * The view's id holds the chosen document type (User.NIF, User.NIE, ...), starting at
	 * User.NODOC; loadUserWithData and updateDocumentTypeUI read it back.
	 */
	private EditText documentTypeButton;


	private DatePickerDialog.OnDateSetListener mDateListener;

	/**
	 * Assigned only when the document dialog is first created.
	 */
	private RadioGroup documentRadioGroup;
	
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// Applies the app language before super.onCreate so the inflated layout and strings use
		// it.
		Mobile.updateLanguage(this.getApplicationContext());
		// Must come before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_view_vertical);


		((TextView)findViewById(R.id.header_title)).setText(R.string.activity_profile_title);

		// Placeholder; replaced by the validated form data when the send button succeeds.
		user = new User();

		EditText birthdayButton = (EditText)findViewById(R.id.birthday_Button);
		acceptTechnicalConditions = (CheckBox) findViewById(R.id.activity_profile_accept_conditions_check);
		acceptMunicipalsConditions = (CheckBox) findViewById(R.id.activity_profile_accept_conditions_municipals_check);

		// Binds the fields, also assigning the birthdayButton field that createDateDialog reads,
		// and may start the user info fetch.
		initializeProfile();
		
		//Always set check to true
		acceptMunicipalsConditions.setChecked(true);

		// Default picker position when no birthday is shown yet: 18 years before today.
		birthday = Calendar.getInstance();
		birthday.add(Calendar.YEAR, -18);
		// Not focusable, so a tap opens the picker instead of the keyboard.
		birthdayButton.setFocusable(false);
		birthdayButton.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				birthdayButton.clearFocus();
				showDialog(DIALOG_DATE);         
			}
		});
		mDateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month,
					int day){
				// DatePicker and Calendar both use 0-based months, so month is copied as is.
				birthday.set(Calendar.YEAR, year);
				birthday.set(Calendar.MONTH, month);
				birthday.set(Calendar.DAY_OF_MONTH, day);

				birthdayButton.setText(sdfDay.format(birthday.getTime()));


				// Sets the colour directly because saveText is not used here.
				birthdayButton.setTextColor(ProfileListActivity.this.getApplicationContext().getResources().getColor(R.color.idbcn_blue));
			}
		};
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing of a managed dialog; the document dialog is re-synced with the
		// current type each time.
		switch (id) { 
		case DIALOG_DOCUMENT: 
			updateDocumentTypeUI();          
			break;
		case DIALOG_DATE:
			break;
		default:            
			super.onPrepareDialog(id,dialog);
		}    
	}

	private void updateDocumentTypeUI() {

		// The type is stored in the view id (see documentTypeButton).
		int docType = documentTypeButton.getId();
		int toSelect = 0;
		if (docType == User.NIE){
			toSelect = R.id.dialog_document_type_check_nie;
		} else if (docType == User.NIF){
			toSelect = R.id.dialog_document_type_check_nif;
		} else if (docType == 2){
			toSelect = R.id.dialog_document_type_check_passport;
		}else if (docType == 2){
			toSelect = R.id.dialog_document_type_check_other;	
		}

		// Zero means no matching radio button, so the current selection is left unchanged.
		if (toSelect != 0){
			documentRadioGroup.check(toSelect);
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		// Called only the first time each id is shown; later showDialog calls reuse the same
		// dialog.
		switch(id) {
		case DIALOG_DATE:
			d = createDateDialog();
			break;
		case DIALOG_DOCUMENT: 
			d = createDocumentDialog();
			break;
		default:
			d = super.onCreateDialog(id);
		}
		return d;
	}

	private Dialog createDocumentDialog(){

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_document_type);
		// Set here, and onPrepareDialog runs only after creation, so updateDocumentTypeUI sees a
		// non-null group.
		documentRadioGroup = (RadioGroup)dialog.findViewById(R.id.document_type_radio_group);	

		documentRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup arg0, int arg1) {

				// Writes the label through saveText, which turns it blue, and stores the matching
				// type in the view id.
				int checkedButtonId = documentRadioGroup.getCheckedRadioButtonId();
				switch(checkedButtonId){
				case R.id.dialog_document_type_check_nif:
					saveText(documentTypeButton,getString(R.string.dialog_document_type_nif));
					documentTypeButton.setId(User.NIF);
					break;
				case R.id.dialog_document_type_check_nie:
					saveText(documentTypeButton,getString(R.string.dialog_document_type_nie));
					documentTypeButton.setId(User.NIE);
					break;
				case R.id.dialog_document_type_check_passport:
					saveText(documentTypeButton,getString(R.string.dialog_document_type_passport));
					documentTypeButton.setId(User.PASSPORT);
					break;
				case R.id.dialog_document_type_check_other:
					saveText(documentTypeButton,getString(R.string.dialog_document_type_other));
					documentTypeButton.setId(User.OTHER);
					break;
				}
				// Closes the dialog as soon as any option is picked.
				dialog.cancel();
			}
		});

		return dialog;
	}

	private Dialog createDateDialog(){
		try {
			// Starts the picker at the date already shown. Empty text keeps the default. A red
			// "<label>" placeholder fails to parse and is only logged, so the default is kept.
			String date = birthdayButton.getText().toString();

			if (!date.equals("")){
				Date d = sdfDay.parse(date);
				birthday.setTime(d);	
			}

		} catch (ParseException e) {
			Log.e("idbcn", ProfileListActivity.class.getName() + " " + e.getMessage());
		}
		return new DatePickerDialog(this, mDateListener,  birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
	}

	private User loadUserWithData(){
		// Builds a fresh User from the form; loadText turns any placeholder into "".
		User u = new User();

		u.setName(loadText(nameEditText));
		u.setSurname(loadText(surnameEditText));
		u.setSurname2(loadText(surname2EditText));
		u.setEmail(loadText(emailEditText));
		u.setDocType(documentTypeButton.getId());
		u.setDoc(loadText(documentEditText));
		u.setAlias(loadText(aliasEditText));
		// Phone comes from Mobile, not from phoneTextView.
		u.setPhoneNumber(Mobile.getMobile(this.getApplicationContext()));
		u.setBirthday(loadText(birthdayButton));

		return u;
	}

	private boolean verifyData (User u){

		// Checks run in order and only the first failure is reported.
		boolean result = true;
		int error = 0;
		if (!acceptTechnicalConditions.isChecked()){
			error = R.string.activity_profile_accept_conditions;
		} else if (u.getName().length() <= 1){
			error = R.string.activity_profile_name_error;
		} else if (u.getSurname().length() <= 1){
			error = R.string.activity_profile_surname_error;
		} else if (!validateAge(u.getBirthday())){
			error = R.string.activity_profile_birthday_error;
		} else if (!verifyEmail(u.getEmail())){
			error = R.string.activity_profile_email_error;
		} else if (u.getDocType() == User.NODOC){
			error = R.string.activity_profile_document_type_error;
		}else if (!verifyDocument(u.getDocType(), u.getDoc())){
			if (u.getDocType() == User.NIF){
				error = R.string.activity_profile_nif_error;
			}else if (u.getDocType() == User.NIE){
				error = R.string.activity_profile_nie_error;
			}else {
				error = R.string.activity_profile_document_error;
			}
		}else if (u.getAlias()!= null && u.getAlias().length() > 15){
			error = R.string.activity_profile_alias_too_long_error;
		}

		// A single alert carries whichever error was found first.
		if (error != 0){
			Util.alertError(this.getApplicationContext(), this.getApplicationContext().getString(error));
			result = false;
		}

		return result;
	}

	private void initializeProfile(){

		// Each tag holds the localized label used to build the "<label>" placeholder.
		nameEditText = (EditText)findViewById(R.id.activity_profile_field_content_name);
		nameEditText.setTag(getString(R.string.activity_profile_name));
		surnameEditText = (EditText)findViewById(R.id.activity_profile_field_content_surname);
		surnameEditText.setTag(getString(R.string.activity_profile_surname));
		surname2EditText = (EditText)findViewById(R.id.activity_profile_field_content_surname2);
		surname2EditText.setTag(getString(R.string.activity_profile_surname2));

		documentEditText = (EditText)findViewById(R.id.activity_profile_field_content_document);
		documentEditText.setTag(getString(R.string.activity_profile_document));

		emailEditText = (EditText)findViewById(R.id.activity_profile_field_content_email);
		emailEditText.setTag(getString(R.string.activity_profile_email));

		aliasEditText = (EditText)findViewById(R.id.activity_profile_field_content_alias);
		aliasEditText.setTag(getString(R.string.activity_profile_alias));

		phoneTextView = (TextView)findViewById(R.id.activity_profile_field_content_phone);
		phoneTextView.setTag(getString(R.string.activity_profile_phone));

		birthdayButton = (EditText)findViewById(R.id.birthday_Button);
		birthdayButton.setTag(getString(R.string.activity_profile_birthday));

		documentTypeButton = (EditText)findViewById(R.id.document_type_Button);
		documentTypeButton.setTag(getString(R.string.activity_profile_document_type));
		// Starts with no document type, so verifyData rejects the form until one is chosen.
		documentTypeButton.setId(User.NODOC);
		documentTypeButton.setFocusable(false);
		documentTypeButton.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View arg0) {	
				documentTypeButton.clearFocus();
				showDialog(DIALOG_DOCUMENT);
			}
		});

		// The URL is inserted into the HTML conditions text, and tapping the text opens it in
		// WebViewActivity.
		final String urlLegal = this.getApplicationContext().getString(R.string.urlLegal); 
		String text = getString(R.string.activity_profile_conditions_text, urlLegal);

		TextView acceptTechnicalConditionsText = (TextView)findViewById(R.id.activity_profile_accept_conditions_text);
		acceptTechnicalConditionsText.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ProfileListActivity.this, WebViewActivity.class);
				intent.putExtra("webURL", urlLegal);
				intent.putExtra("title", getApplicationContext().getString(R.string.activity_preferences_conditions_title));
				startActivity(intent);
			}
		});        
		// The resource text is HTML, rendered here for display.
		acceptTechnicalConditionsText.setText(Html.fromHtml(text));
		
		final String urlConsent = this.getApplicationContext().getString(R.string.urlConsent);
		text = getString(R.string.activity_profile_conditions_municipal_text, urlConsent);

		TextView acceptTechnicalConditionsMunicipalsText = (TextView)findViewById(R.id.activity_profile_accept_conditions_municipals_text);
		acceptTechnicalConditionsMunicipalsText.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ProfileListActivity.this, WebViewActivity.class);
				intent.putExtra("webURL", urlConsent);
				intent.putExtra("title", getApplicationContext().getString(R.string.activity_profile_list_consent_title));
				startActivity(intent);
			}
		});        
		acceptTechnicalConditionsMunicipalsText.setText(Html.fromHtml(text));

		sendProfileButton = (Button)findViewById(R.id.activity_profile_send_button);


		// Fetches existing user info only for a status strictly between unregistered and revoked.
		int status = Mobile.getStatus(this.getApplicationContext());
		if (status > Mobile.STATUS_UNREGISTERED && status < Mobile.STATUS_REVOKED){
			UserInfoRestTask.execute(this, this, true);
		}

		// Shows the placeholders until the fetched data, if any, arrives.
		setEmptyEditTextsValue();

		sendProfileButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				User u = loadUserWithData();
				// The user field is replaced only by data that passed validation, so sendProfile
				// and the certificate steps always use checked values.
				if (verifyData(u)){

					user = u;
					sendProfile();

				}

			}
		});


		// Only these four fields swap placeholders on focus; the others keep what they were given.
		addFocusListener(nameEditText);
		addFocusListener(surnameEditText);
		addFocusListener(documentEditText);
		addFocusListener(emailEditText);
	}

	/**
	 * On focus gain, editText clears the placeholder. On focus loss, saveText with null re-reads
	 * the text and shows the placeholder again if it is blank. Disabled views are ignored.
	 */
	private void addFocusListener (View v){
		v.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v.isEnabled()){
					if (hasFocus) {
						editText((TextView)v);
					} else {
						saveText((TextView)v, null);
					}
				}

			}
		});
	}

	/**
	 * blue and red leave the view enabled; black disables it, which also turns off its focus
	 * listener.
	 */
	private void blue (TextView t){
		int blue = getApplicationContext().getResources().getColor(R.color.idbcn_blue);
		t.setEnabled(true);
		t.setTextColor(blue);
	}

	private void red(TextView t){
		t.setEnabled(true);
		t.setTextColor(Color.RED);
	}

	private void black(TextView t){
		t.setEnabled(false);
		t.setTextColor(Color.BLACK);
	}

	/**
	 * The defaults apply to every status except unregistered: conditions already accepted and
	 * locked, and the send button visible.
	 */
	private void changeMode(int status){
		acceptTechnicalConditions.setChecked(true);
		acceptTechnicalConditions.setEnabled(false);
		sendProfileButton.setVisibility(View.VISIBLE);
		if (status == Mobile.STATUS_UNREGISTERED){
			// Unregistered starts over: blank form, conditions unticked, and every field editable.
			setEmptyEditTextsValue();
			acceptTechnicalConditions.setChecked(false);
			acceptTechnicalConditions.setEnabled(true);
			blue(nameEditText);
			blue(surnameEditText);
			blue(surname2EditText);
			blue(documentEditText);
			blue(emailEditText);
			blue(aliasEditText);
			blue(documentTypeButton);
			blue(birthdayButton);
		} else if (status == Mobile.STATUS_REGISTERED){
			// Registered users cannot change document number or type.
			black(documentEditText);
			black(documentTypeButton);
			blue(birthdayButton);
		} else if (status == Mobile.STATUS_ACCREDITED){
			// Accredited users also lose name, surnames and birthday; only email and alias stay
			// editable.
			black(nameEditText);
			black(surnameEditText);
			black(surname2EditText);
			black(documentEditText);
			black(documentTypeButton);
			black(birthdayButton);

		} else if (status == Mobile.STATUS_BLOCKED || status == Mobile.STATUS_REVOKED){
			// Blocked or revoked accounts cannot submit, and every field is locked.
			sendProfileButton.setVisibility(View.GONE);
			black(nameEditText);
			black(surnameEditText);
			black(surname2EditText);
			black(documentEditText);
			black(documentTypeButton);
			black(birthdayButton);
			black(emailEditText);
			black(aliasEditText);
		}
	}

	/**
	 * Handles the "/user/register" reply; success continues into certificate generation.
	 */
	private class RegisterRTListener extends DefaultRestTaskListener {

		@Override
		public void onPostExecute(int result, JSONObject response) {
			int error = 0;
			// A null response is shown as a connection error.
			if (response != null){
				try {
					if (result == 0){
						// Records the accepted legal version before starting the certificate
						// request.
						Mobile.setConfirmedVersion(getApplicationContext(), Config.V_LEGAL);
						generateCertificate(response);
					} else {
						// Requires a "cause" key; if it is missing, the JSON exception falls to
						// the catch below and is shown as a bad response.
						response.getString("cause");
						String text;
						// Known codes 101 to 108 and 110 map to localized messages; any other code
						// shows the server's cause text.
						switch (result) {
						case 101:
							text = ProfileListActivity.this.getApplicationContext().getString(R.string.register_101);
							break;
						case 102:
							text = ProfileListActivity.this.getApplicationContext().getString(R.string.register_102);
							break;
						case 103:
							text = ProfileListActivity.this.getApplicationContext().getString(R.string.register_103);
							break;
						case 104:
							text = ProfileListActivity.this.getApplicationContext().getString(R.string.register_104);
							break;
						case 105:
							text = ProfileListActivity.this.getApplicationContext().getString(R.string.register_105);
							break;
						case 106:
							text = ProfileListActivity.this.getApplicationContext().getString(R.string.register_106);
							break;
						case 107:
							text = ProfileListActivity.this.getApplicationContext().getString(R.string.register_107);
							break;
						case 108:
							text = ProfileListActivity.this.getApplicationContext().getString(R.string.register_108);
							break;
						case 110:
							text = ProfileListActivity.this.getApplicationContext().getString(R.string.register_110);
							break;
						default:             
							text = response.getString("cause");
							break;
						}
						Util.alertError(ProfileListActivity.this.getApplicationContext(), text);
					}
				} catch (Exception e) {
					error = R.string.server_bad_response;
				}
			} else {
				error = R.string.server_connect_error;
			}
			if (error != 0){
				Util.alertError(ProfileListActivity.this.getApplicationContext(), error);
			}


		}
	}

	private void sendProfile (){
		// Sends the validated user, the consent flag and the mobile data to "/user/register", and
		// RegisterRTListener handles the reply.
		RTidbcn register = new RTidbcn(new RegisterRTListener(), ProfileListActivity.this);
		register.addParameter("name", user.getName());
		register.addParameter("surname", user.getSurname());
		register.addParameter("surname2", user.getSurname2());
		register.addParameter("docType", user.getDocTypeString());
		register.addParameter("doc", user.getDoc());
		register.addParameter("email", user.getEmail());
		register.addParameter("birthday", user.getBirthday());
		register.addParameter("alias", user.getAlias());
		// Sent as the text "true" or "false".
		register.addParameter("consent", String.valueOf(acceptMunicipalsConditions.isChecked())); //Consent
		register.addMobile(this.getApplicationContext());
		register.execute("/user/register");
	}

	/**
	 * NODOC or null fails at once. Text of 5 characters or fewer fails for every type, and
	 * passports and other types need only pass that length check.
	 */
	private boolean verifyDocument (int doctype, String doc){

		boolean validate = true;	
		if (doctype == User.NODOC || doc == null) {
			validate = false;
		} else {
			// Upper-cased so that a lowercase control letter is accepted.
			String docU = doc.toUpperCase(Locale.getDefault());
			if (doc.length()<=5){
				validate = false;
			} else {
				if (doctype ==  User.NIF){
					try {
						// Needs exactly 8 digits plus a check letter. For example, 12345678 % 23 =
						// 14, which is 'Z', so "12345678Z" passes.
						if (!docU.matches("[0-9]{8}[TRWAGMYFPDXBNJZSQVHLCKE]")){
							validate = false;
						} else {
							int mod = Integer.parseInt(docU.substring(0, 8)) % 23;
							char letra = LETRAS_NIF.charAt(mod);
							if (letra != docU.toCharArray()[8]){
								validate = false;
							}
						}
					} catch (Exception e) {
						validate = false;
					}
				} else if (doctype == User.NIE){
					// NIE must be exactly 9 characters: a prefix letter, 7 digits and a check
					// letter.
					if (doc.length() != 9){
						validate = false;
					} else {
						String numberString = docU.substring(1, 8);
						char letra = docU.charAt(8);
						char first = docU.charAt(0);

						int number;
						try {
							number = Integer.parseInt(numberString);
							// A Y prefix adds 10000000 and a Z prefix adds 20000000; any other
							// first character adds nothing. For example, Y1234567 gives 11234567 %
							// 23 = 10, which is 'X', so "Y1234567X" passes.
							if (first == 'Y'){
								number += 10000000;
							} else if (first == 'Z'){
								number += 20000000;
							}

						} catch (Exception e) {
							// Non-numeric middle digits fail.
							return false;
						}

						int mod = number % 23;
						// An all-zero number is rejected even when its letter matches.
						if (number == 0 || LETRAS_NIF.charAt(mod) != letra){
							return false;
						}

					}
				}
			}
		}
		return validate;
	}

	private boolean verifyEmail (String email){
		boolean valid = true;
		try {
			// Without an '@', reading emailParts[1] throws and the catch returns false.
			String emailParts[] = email.split("@");
			String emailParts2[] = emailParts[1].toString().split("\\.");
			if (emailParts.length <= 1 || emailParts2.length <= 1) {
				valid = false;
			} else if (emailParts[0].length() <= 1 && emailParts2[0].length() <= 1
					&& emailParts2[1].length() <= 1) {
				valid = false;
			} 
		} catch (Exception e) {
			valid = false;
		}
		return valid;
	}

	/**
	 * A null text means re-save the view's current text. A blank result shows the red "<tag>"
	 * placeholder; otherwise the text is shown in blue.
	 */
	private void saveText (TextView t, String text){

		String ct = text;
		if (ct == null){
			ct = t.getText().toString().trim();
		}
		if (ct.equals("")){
			red(t);
			t.setText("<" + t.getTag() + ">");
		} else {
			blue(t);
			t.setText(ct);
		}
	}

	/**
	 * Returns "" for a field that only shows its placeholder, so validation sees it as empty.
	 */
	private String loadText (EditText t){
		String ct = t.getText().toString().trim();	
		if (ct.equals("<" + t.getTag() + ">")){
			ct = "";
		}
		return ct;
	}

	/**
	 * Clears the placeholder and turns the view blue so the user types into an empty field.
	 */
	private void editText (TextView t){
		String ct = t.getText().toString().trim();
		if (ct.equals("<" + t.getTag() + ">")){
			ct = "";
		}
		blue(t);
		t.setText(ct);
	}

	/**
	 * Surname2 and alias are left as they are; the phone line always shows the number from Mobile.
	 */
	private void setEmptyEditTextsValue (){	
		saveText (nameEditText, "");
		saveText (surnameEditText, "");
		saveText (documentTypeButton, "");
		saveText (documentEditText,"");
		saveText (emailEditText, "");
		saveText (birthdayButton,"");
		phoneTextView.setText(Mobile.getMobile(this.getApplicationContext()));
	}

	/**
	 * The entry key is stored on u as its private key, and the entry value is returned as the
	 * request text.
	 */
	private String generateCertificateRequest (User u) throws Exception{
		Map.Entry<String, String> entry = Crypt.generateCertificateRequest(u.getName(), 
				u.getSurname(), u.getSurname2(), u.getPhoneNumber(), u.getDoc());
		u.setPrivatekey(entry.getKey());	
		FlurryAgent.logEvent("generate_certificate");

		return entry.getValue();

	}

	/**
	 * Every failure path shows the same certificate error alert, and nothing is sent in that case.
	 */
	private void generateCertificate (JSONObject response){

		try {
			String certificate = generateCertificateRequest(user);
			if (certificate != null){
				user.setCertificate(certificate);
				sendCertificateRequest (user);
			} else {
				Util.alertError(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.activity_caid_certificate_error)); 
			}
		} catch (IOException e1) {
			Util.alertError(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.activity_caid_certificate_error));
			e1.printStackTrace();
		} catch (Exception e) {
			Util.alertError(this.getApplicationContext(), this.getApplicationContext().getResources().getString(R.string.activity_caid_certificate_error));
			e.printStackTrace();
		}

	}

	/**
	 * Keeps the user whose private key is saved once the server accepts the request.
	 */
	private class CallForCertificate extends DefaultRestTaskListener{

		private User muser;	

		public CallForCertificate (User user){
			this.muser = user;

		}

		@Override
		public void onPostExecute(int result, JSONObject response) {
			if (response != null){
				try {
					// Success is judged by the reply's "error" field, not by the result argument.
					int error = response.getInt("error");
					if (error == 0){
						// A first registration goes on to PIN setup; an existing account just gets
						// an update notice.
						if (Mobile.getStatus(ProfileListActivity.this.getApplicationContext()) == Mobile.STATUS_UNREGISTERED){
							Intent intent = new Intent(ProfileListActivity.this, CancellablePinEntryActivity.class);
							intent.putExtra("pinEntryMode", CancellablePinEntryActivity.PIN_MODE_FIRST);
							intent.putExtra("pinAction", "register");
							startActivity(intent);
						} else {
							Util.alertInformation(ProfileListActivity.this.getApplicationContext(), 
									ProfileListActivity.this.getApplicationContext().getString(R.string.activity_profile_update));
						}
						// The private key is stored only after the server accepts the request.
						Mobile.setPrivateKey(muser.getPrivatekey());
						Mobile.savePrivateKey(ProfileListActivity.this.getApplicationContext());											
						finish();
					} else {
						Util.alertError(ProfileListActivity.this.getApplicationContext(), ProfileListActivity.this.getApplicationContext().getString(R.string.error_certificate));
					}
				} catch (JSONException e) {
					Util.alertError(ProfileListActivity.this.getApplicationContext(), R.string.server_bad_response);	
				}
			} else {
				Util.alertError(ProfileListActivity.this.getApplicationContext(), ProfileListActivity.this.getApplicationContext().getString(R.string.server_connect_error));
			}
		}
	}

	private void sendCertificateRequest (User u){

		RTidbcn callForCertificate = new RTidbcn(new CallForCertificate(u), ProfileListActivity.this);

		callForCertificate.addParameter("csr", u.getCertificate());
		callForCertificate.addParameter("doc", u.getDoc());
		callForCertificate.addParameter("mobile", u.getPhoneNumber());
		callForCertificate.addParameter("phoneid", Mobile.getUUID(this.getApplicationContext()));
		// Uses its own timeout from Config instead of the default.
		callForCertificate.setTimeout(Config.getInstance().csrConnectionTimeout);
		callForCertificate.execute("/user/csr");

	}

	private boolean validateAge (String sBirthday){
		boolean r = false;
		// Checks the Calendar field; the local variable below shadows it.
		if (birthday == null){
			return r;
		}
		Calendar birthday = Calendar.getInstance();
		try {
			birthday.setTime(sdfDay.parse(sBirthday));
			// Adds 14 years and requires that date to be before now, so the check passes from the
			// 14th birthday on.
			birthday.add(Calendar.YEAR, 14);
			r = birthday.before(Calendar.getInstance());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return r;
	}

	@Override
	public void onUserInfoResponse(int response, User u) {
		if (response == 0){
			int status = u.getStatus();
			// Any status at or above revoked is treated as revoked, and the local status is
			// updated to match.
			if (status >= Mobile.STATUS_REVOKED){
				Util.alertInformation(getApplicationContext(), R.string.activity_caid_identity_revoked);
				Mobile.setStatus(this.getApplicationContext(), Mobile.STATUS_REVOKED);
				finish();
			} else if (status == Mobile.STATUS_BLOCKED){
				Util.alertInformation(getApplicationContext(), R.string.activity_profile_status_blocked);
				Mobile.setStatus(this.getApplicationContext(), Mobile.STATUS_BLOCKED);
				finish();
			} 
			else {	
				// Reconciles the local status with the server's: it notifies a new accreditation
				// and downgrades the local status when the server reports registered.
				int mystatus = Mobile.getStatus(this.getApplicationContext());
				if (mystatus == Mobile.STATUS_REGISTERED && status == Mobile.STATUS_ACCREDITED){
					Util.alertInformation(getApplicationContext(), R.string.activity_profile_status_accredited);
				} else if (mystatus == Mobile.STATUS_ACCREDITED && status == Mobile.STATUS_REGISTERED){
					Mobile.setStatus(this.getApplicationContext(), Mobile.STATUS_REGISTERED);
				}
				
				sendProfileButton.setVisibility(View.VISIBLE);
				saveText(nameEditText,u.getName());
				saveText(surnameEditText,u.getSurname());
				// Surname2 and alias are set directly, so empty values show no placeholder.
				surname2EditText.setText(u.getSurname2());
				saveText(documentEditText, u.getDoc());
				saveText(emailEditText, u.getEmail());
				aliasEditText.setText(u.getAlias());
				// Stores the document type in the view id, which verifyData and the dialog read
				// later.
				documentTypeButton.setId(u.getDocType());
				String docType ;
				if (u.getDocType() == User.NIF){					
					docType = getString(R.string.dialog_document_type_nif);
				}else if (u.getDocType() == User.NIE){
					docType = getString(R.string.dialog_document_type_nie);
				} else if (u.getDocType() == 2){
					docType = getString(R.string.dialog_document_type_passport);
				}else {
					docType = getString(R.string.dialog_document_type_other);
				}
				saveText(documentTypeButton, docType);
				saveText(birthdayButton, u.getBirthday());
				// Replaces the default ticked consent from onCreate with the stored choice.
				acceptMunicipalsConditions.setChecked(u.isConsent());
				// Runs last so the locking rules apply to the freshly filled fields.
				changeMode (status);
			}
		} else if (response == 102) {
			Mobile.setStatus(this.getApplicationContext(), Mobile.STATUS_REVOKED);
			finish();
		} else {
			finish();
		}
	}
}
