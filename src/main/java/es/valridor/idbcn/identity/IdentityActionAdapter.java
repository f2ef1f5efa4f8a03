/*
 * Turns a list of IdentityAction objects into list rows. Each row is inflated from the item
 * layout, shows the action's name, and gets a background colour that alternates with its position.
 */
package es.valridor.idbcn.identity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import java.util.List;

public class IdentityActionAdapter extends ArrayAdapter<IdentityAction> {

	Activity context;	
	
	public IdentityActionAdapter(Activity context, List<IdentityAction> actions){
		
		super (context, R.layout.activity_identity_list_item, actions);
		this.context = context;
		
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = this.context.getLayoutInflater().inflate(R.layout.activity_identity_list_item, null);
		
		IdentityAction action = getItem(position);
		
		TextView actionName = (TextView)item.findViewById(R.id.activity_identity_list_item_action_name);		
		actionName.setText(action.getName());
		
		// Even positions (0, 2, …) take the even colour and odd positions the odd one, which
		// stripes the rows.
		int i = (position % 2 == 0) ? R.color.list_bg_even : R.color.list_bg_odd;
		item.setBackgroundColor(this.context.getResources().getColor(i));		
		
		return(item);
	}
}
