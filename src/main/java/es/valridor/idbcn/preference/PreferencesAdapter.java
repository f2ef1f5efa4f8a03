/*
 * Turns the list of PreferencesAction rows into views. Each row is inflated from the list-item
 * layout, shows the item's name and gets an alternating background. Position 5 is drawn but cannot
 * be selected, both through the view's own flags and through isEnabled.
 */
package es.valridor.idbcn.preference;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import java.util.List;

public class PreferencesAdapter extends ArrayAdapter<PreferencesAction> {

	Activity context;

	public PreferencesAdapter(Activity context, List<PreferencesAction> items) {
		super(context, R.layout.activity_preferences_list_item, items);
		this.context = context;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		    View item = context.getLayoutInflater().inflate(R.layout.activity_preferences_list_item, null);


		    PreferencesAction preferencesAction =  getItem(position);

		    TextView preferenceName = (TextView) item.findViewById(R.id.activity_preferences_list_item_title);
		    preferenceName.setText(preferencesAction.getPreferenceName());

		    // Even positions (0, 2, 4) get the even colour and odd positions (1, 3, 5) get the odd
		    // colour.
		    int colorResId = (position % 2 == 0) ? R.color.list_bg_even : R.color.list_bg_odd;
		    item.setBackgroundColor(context.getResources().getColor(colorResId));

		    // The version row (position 5) is informational only
		    if(position==5){
		    	item.setEnabled(false);
		    	item.setFocusable(false);
		    	item.setFocusableInTouchMode(false);
		    }

		   return(item);
		}

	/**
	 * ListView checks this before handling a click, so clicks on position 5 never reach the
	 * activity's item listener.
	 */
	public boolean isEnabled(int position) {
	     return position == 5 ? false : super.isEnabled(position);
	}
}
