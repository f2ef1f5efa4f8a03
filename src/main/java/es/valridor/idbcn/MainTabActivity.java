package es.valridor.idbcn;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.identity.IdentityListActivity;
import es.valridor.idbcn.menu.MenuItemListActivity;
import es.valridor.idbcn.preference.PreferencesListActivity;
import es.valridor.idbcn.ui.AlertActivity;
import es.valridor.idbcn.util.Mobile;

/**
 * Builds the app's main screen as four tabs, in this order: identity list, alerts, menu and
 * preferences, each launching its own activity inside the TabHost. onCreate calls
 * Mobile.updateLanguage, drops the title bar and adds the tabs, using each tab's localized string
 * as both tag and label. onPostCreate then walks the finished tab widget and restyles every tab's
 * title text.
 */
public class MainTabActivity extends TabActivity {
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any getString below, so the tab tags and labels are read after the language
        // update.
        Mobile.updateLanguage(getApplicationContext());
        
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
        // Create the TabHost that will contain the TabSpec objects
        setContentView(R.layout.tab_activity_main);
        // getTabHost relies on the layout just set, which must contain a TabHost with the
        // android:id/tabhost id.
        TabHost tabHost = getTabHost();

        /** TabSpec holds a tab description.
         *  Set the content and the indicator
         *  Then add the tab to the TabHost. 
        */
        TabSpec Identityspec = tabHost.newTabSpec(getApplicationContext().getString(R.string.identity));
        Identityspec.setIndicator(getApplicationContext().getString(R.string.identity));
        // Each Intent makes the TabHost start that activity inside the tab; the first tab added,
        // identity, is the one shown on launch.
        Intent identityIntent = new Intent(this, IdentityListActivity.class);
        Identityspec.setContent(identityIntent);
        tabHost.addTab(Identityspec);

        TabSpec Alertsspec = tabHost.newTabSpec(getApplicationContext().getString(R.string.alerts));
        Alertsspec.setIndicator(getApplicationContext().getString(R.string.alerts));
        Intent alertsIntent = new Intent(this, AlertActivity.class);
        Alertsspec.setContent(alertsIntent);
        tabHost.addTab(Alertsspec);

        TabSpec Menuspec = tabHost.newTabSpec(getApplicationContext().getString(R.string.menu));
        Menuspec.setIndicator(getApplicationContext().getString(R.string.menu));
        Intent menuIntent = new Intent(this, MenuItemListActivity.class);
        Menuspec.setContent(menuIntent);
        tabHost.addTab(Menuspec);

        TabSpec Preferencesspec = tabHost.newTabSpec(getApplicationContext().getString(R.string.preferences));
        Preferencesspec.setIndicator(getApplicationContext().getString(R.string.preferences));
        Intent preferencesIntent = new Intent(this, PreferencesListActivity.class);
        Preferencesspec.setContent(preferencesIntent);
        tabHost.addTab(Preferencesspec);
    }
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPostCreate(Bundle icicle) {
		super.onPostCreate(icicle);
		// By onPostCreate the tabs added in onCreate exist as children of the widget, so the loop
		// sees all four indicators.
		TabWidget tabwidget = this.getTabWidget();
        for (int i = 0; i < tabwidget.getChildCount(); i++) {
        	View v = tabwidget.getChildAt(i);
        	changeText(v);
        }
	}
	
	// Shrinks the tab title and lets it scroll as a marquee
	private void changeText(View v) {
		// Label-only indicators from setIndicator contain a TextView with android.R.id.title; an
		// indicator without it would give null here.
		TextView tv = (TextView)v.findViewById(android.R.id.title);
    	// A plain size value is read as scaled pixels, so titles stay 11sp and still follow the
    	// user's font-scale setting.
    	tv.setTextSize(11);
    	// A repeat limit of -1 makes the marquee scroll without end rather than stopping after a
    	// set count.
    	tv.setMarqueeRepeatLimit(-1);
        tv.setEllipsize(TruncateAt.MARQUEE);
        tv.setHorizontallyScrolling(true);
         
	}
}
