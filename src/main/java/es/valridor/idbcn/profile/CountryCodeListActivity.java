/*
 * Lists the countries read from the countries.tsv asset and lets the user pick one. The pick is
 * written straight into VerifyPhoneActivity's static fields, and then this screen finishes, so
 * VerifyPhoneActivity.onResume shows the new choice. The list opens scrolled to the position
 * VerifyPhoneActivity stored before launching it.
 */
package es.valridor.idbcn.profile;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.Mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CountryCodeListActivity extends ListActivity {

	private List<Country> countries = new ArrayList<Country>();


	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {

		Mobile.updateLanguage(getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_country_code);

		// The list must be filled before the adapter is built over it.
		obtainCountries();

		CountryAdapter adaptador = new CountryAdapter(this, countries);

		ListView listCountries = getListView();

		listCountries.setAdapter(adaptador);

		listCountries.setSelection(VerifyPhoneActivity.selectedPosition);

		listCountries.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				VerifyPhoneActivity.countryCodeNumber = countries
						.get(position).getCountryCodeNumber();
				// The button label is the code followed by the name. selectedPosition is not
				// changed here, because VerifyPhoneActivity recomputes it before the next launch.
				VerifyPhoneActivity.selectedCountry = countries.get(position).getCountryCodeNumber() +" "+countries.get(position).getCountryName();
				finish();
			}
		});


	}

	public void obtainCountries() {



		try {

			InputStream inputStream = this.getAssets().open("countries.tsv");
			BufferedReader reader =  new BufferedReader(new InputStreamReader(inputStream));
			String line;

			while((line = reader.readLine()) != null) {
				// Fields are split on semicolons, and lines with fewer than three fields are
				// skipped. The third field gets a leading plus, so 34 becomes +34.
				String[] parts = line.split(";");
				if (parts.length > 2) {
					Country country = new Country(parts[0], parts[1], "+" + parts[2]);
					countries.add(country);
				}
			}
			reader.close();


		} catch (IOException e) {
			// On a read error the list keeps whatever rows were read before the failure, which may
			// be none.
			e.printStackTrace();
		}
	}


}
