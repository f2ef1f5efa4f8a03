/*
 * Collects a phone number and country dialling code, generates a five-digit code, stores it under
 * the "token" preference and moves to CheckVerificationActivity. The country defaults to the one
 * whose code matches the network country ISO. The user can change it through
 * CountryCodeListActivity, which writes back through the public static fields, and onResume copies
 * selectedCountry onto the button. Depending on Config.HACK_PHONE, the check screen opens at once
 * with the code as an extra, or only after the server accepts a request to /mobile/sms.
 */
package es.valridor.idbcn.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.Config;
import es.valridor.idbcn.util.DefaultRestTaskListener;
import es.valridor.idbcn.util.Mobile;
import es.valridor.idbcn.util.RTidbcn;
import es.valridor.idbcn.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VerifyPhoneActivity extends Activity {

	private List<Country> countries = new ArrayList<Country>();

	private Button selectCountryCode;
	private Button okButton;
	private EditText phoneNumber;

	private Context context;

	/**
	 * CountryCodeListActivity and CountryAdapter share these fields, and because they are static
	 * their values persist across instances of this screen.
	 */
	public static String countryCodeNumber ="+34";
	public static String selectedCountry ="Spain +34";
	public static int selectedPosition = 190;

	private String nextActivity;


	@Override

	protected void onCreate(Bundle savedInstanceState) {
		// The launching intent must carry extras, because they are read before anything else.
		nextActivity = getIntent().getExtras().getString("nextActivity");
		Mobile.updateLanguage(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_phone);
		context = getApplicationContext();

		initialize();
		obtainCountries();

		//Obtenemos el prefijo telefono aportado por el operador

		TelephonyManager telephoneManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		// If several countries match, the last one in file order wins. With no match, the static
		// defaults stay.
		for(Country c:countries) {

			if(c.getCountryCode().equals(telephoneManager.getNetworkCountryIso())) {
				countryCodeNumber = c.getCountryCodeNumber();
				selectedCountry =countryCodeNumber+" "+c.getCountryName();
				selectCountryCode.setText(selectedCountry);
			}
		}


	}

	private void initialize() {

		// Button to go to CountryCode List
		selectCountryCode = (Button)findViewById(R.id.verify_phone_select_country_btn);
		okButton = (Button)findViewById(R.id.verify_phone_ok_btn);

		// EditView for phone number
		phoneNumber = (EditText)findViewById(R.id.verify_phone_phone_edit_text);

		// the hint shows until a number is typed
		phoneNumber.setHint(R.string.verify_phone_hint);
		final EditText aux = (EditText)findViewById(R.id.aux);
		phoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Acts only when an empty field gains focus: it clears the field and switches the
				// text colour to black.
				if(hasFocus && phoneNumber.length() == 0) {
					phoneNumber.setText("");
					phoneNumber.setTextColor(getApplicationContext().getResources().getColor(R.color.black));
				}
			}
		});

		// Giving aux the focus at start keeps it off the phone field, so the hint stays visible.
		aux.requestFocus();

		selectCountryCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Finds where the current code sits in the list, for CountryAdapter's highlight
				// and the initial scroll. When several countries share a code, each later match
				// overwrites the earlier one.
				for(Country c:countries) {

					if(c.getCountryCodeNumber().equals(countryCodeNumber)) {

						selectedPosition = countries.lastIndexOf(c);
					}
				}



				Intent i = new Intent(VerifyPhoneActivity.this, CountryCodeListActivity.class);
				startActivity(i);
			}
		});


		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				//Check the phone length
				if(phoneNumber.getText().length()>5) {

					// five-digit verification code
					String token = String.valueOf(new SecureRandom().nextInt(89999) + 10000);

					// The code is saved before either path so CheckVerificationActivity can read
					// it from preferences. nextInt(89999) + 10000 gives 10000 to 99998, always
					// five digits.
					Util.savePreference("token", token, context);

					// When this flag is set, no SMS is sent. The code goes to the check screen as
					// the "token" extra, and that screen shows it beside the attempts count.
					if (Config.HACK_PHONE) {
						//Go to checkverify activity
						Intent myIntent = new Intent(VerifyPhoneActivity.this, CheckVerificationActivity.class);
						myIntent.putExtra("phone",countryCodeNumber+phoneNumber.getText());
						myIntent.putExtra("nextActivity",nextActivity);
						myIntent.putExtra("token", token);
						startActivity(myIntent);
						// Finishing keeps this screen off the back stack.
						finish();
					} else {
						sendSMSRequest(token);
					}

				}else {
					// Numbers of five characters or fewer are rejected; the country code is not
					// counted.
					Util.alert(getApplicationContext(), getApplicationContext().getString(R.string.verify_phone_phone_error));
				}
			}
		});
	}

	/**
	 * Sends the number and code to /mobile/sms and opens the check screen only after a reply
	 * arrives with response code 0.
	 */
	private void sendSMSRequest(String token) {

		RTidbcn rt = new RTidbcn(new DefaultRestTaskListener() {

			@Override
			public void onPostExecute(int responseCode, JSONObject obj) {
				// A null body shows a connection error. A nonzero code shows the server's "cause"
				// field, or a generic error if reading that field fails.
				if (obj!=null) {
					if (responseCode==0) {
						try {
							Intent myIntent = new Intent(VerifyPhoneActivity.this, CheckVerificationActivity.class);
							myIntent.putExtra("phone",countryCodeNumber+phoneNumber.getText());
							// This path adds no "token" extra, so the check screen relies on the
							// stored preference alone.
							myIntent.putExtra("nextActivity",nextActivity);

							startActivity(myIntent);
							finish();
						} catch (Throwable t) {
							Util.alertError(getApplicationContext(), getApplicationContext().getString(R.string.verify_phone_verification_error));
						}
					} else {
						// server reported an error
						try {
							Util.alertError(getApplicationContext(), obj.getString("cause"));
						} catch (Throwable t) {
							Util.alertError(getApplicationContext(), getApplicationContext().getString(R.string.verify_phone_verification_error));
						}
					}
				} else {
					Util.alertError(getApplicationContext(), getApplicationContext().getString(R.string.server_connect_error));
				}
			}
		}, this);

		// The number is sent as the code followed by the typed digits, e.g. +34 and 612345678 give
		// +34612345678.
		rt.addParameter("mobile",countryCodeNumber+phoneNumber.getText());
		rt.addParameter("token", token);
		rt.execute("/mobile/sms");


	}

	@Override
	protected void onResume() {
		super.onResume();

		if(selectCountryCode !=null) {
			// Refreshes the label after returning from CountryCodeListActivity, which may have
			// changed selectedCountry.
			selectCountryCode.setText(selectedCountry);
		}

	}

	/**
	 * Uses the same parsing as CountryCodeListActivity: lines split on semicolons, at least three
	 * fields, and a plus added to the third.
	 */
	public void obtainCountries() {



		try {

			InputStream inputStream = this.getAssets().open("countries.tsv");
			BufferedReader reader =  new BufferedReader(new InputStreamReader(inputStream));
			String line;

			while((line = reader.readLine()) != null) {
				String[] parts = line.split(";");
				if (parts.length > 2) {
					Country country = new Country(parts[0], parts[1], "+" + parts[2]);
					countries.add(country);
				}
			}
			reader.close();


		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
