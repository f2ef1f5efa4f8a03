package es.valridor.idbcn.menu;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.ImageManager;

import java.util.List;

/**
 * MenuItemAdapter: Manages the items of the Menu 
 */

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
						
	private Activity context;
	/**
	 * Shared by all adapter instances and built on the first getView, using that adapter's
	 * Activity.
	 */
	private static ImageManager im = null;
	
	/**
	 * Creates a simple Adapter for MenuItems
	 * 
	 * @param context - Provides the Context that form the Array.
	 * @param items - Provides the List of MenuItem that form the Array.
	 */
	public MenuItemAdapter(Activity context, List<MenuItem> items) {
		
		super(context, R.layout.activity_menu_list_item, items);
		
		this.context = context;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View item = context.getLayoutInflater().inflate(R.layout.activity_menu_list_item, null);

		MenuItem menuItem = getItem(position);
		
		TextView title = (TextView)item.findViewById(R.id.activity_menu_list_item_title);
		TextView subtitle = (TextView)item.findViewById(R.id.activity_menu_list_item_subtitle);
		ImageView image = (ImageView)item.findViewById(R.id.activity_menu_list_item_image);
		
		title.setText(menuItem.getTitle());
		subtitle.setText(menuItem.getSubtitle());
		
		if (im == null)
			im = new ImageManager(context);
		
		// getActionURL() below must not be null; an empty string marks a row with no action.
		im.displayImage(menuItem.getImageURL(), context, image);
		
		// Items without an action are shown as disabled
		if (menuItem.getActionURL().equals(""))
		{
			image.setColorFilter(parent.getContext().getResources().getColor(R.color.list_disable), PorterDuff.Mode.SRC_ATOP);
			title.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
			subtitle.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
		}
		
		// Rows alternate colours by position: 0, 2, 4 use list_bg_even and 1, 3, 5 use
		// list_bg_odd.
		int i = (position % 2 == 0 ? R.color.list_bg_even : R.color.list_bg_odd);
    	item.setBackgroundColor(context.getResources().getColor(i));
    	
		return(item);
		
	}	
}
