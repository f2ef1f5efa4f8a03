/*
 * Renders each Country as a row showing its name and dialling code. Rows get alternating shades,
 * and the row at VerifyPhoneActivity.selectedPosition is highlighted.
 */
package es.valridor.idbcn.profile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import java.util.List;

/**
 * Adaptador para mostrar la lista de paises de telefono
 *
 */
public class CountryAdapter extends ArrayAdapter<Country> {

	Activity context;

	public CountryAdapter(Activity context, List<Country> countries) {

		super(context, R.layout.activity_country_code_list_item, countries);
		this.context = context;

	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh row is inflated on every call, and convertView is ignored.
		View item = context.getLayoutInflater().inflate(R.layout.activity_country_code_list_item, null);

		Country country = getItem(position);

		TextView countryName = (TextView)item.findViewById(R.id.country_code_activity_country_name);
		TextView countryCode = (TextView)item.findViewById(R.id.country_code_activity_country_code_number);


		countryName.setText(country.getCountryName());
		countryCode.setText(country.getCountryCodeNumber());

		// LIST, alternating shades


		int colorId =  position % 2 == 0 ? R.color.list_bg_even : R.color.list_bg_odd;
		// Position 0 gets the even colour, 1 gets the odd colour, 2 the even colour again, and so
		// on.
		item.setBackgroundColor(context.getResources().getColor(colorId));


		// This check runs after the stripe so that the selected country's highlight replaces it.
		if (position == VerifyPhoneActivity.selectedPosition) {
			item.setBackgroundColor(context.getResources().getColor(R.color.transparent_idbcn_blue));
		}


		return item;
	}

}
