/*
 * Activity that applies the stored language before super.onCreate and inflation, so the alert tab
 * layout appears in that language.
 */
package es.valridor.idbcn.ui;

import android.app.Activity;
import android.os.Bundle;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.Mobile;

public class AlertActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Mobile.updateLanguage(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_tab);
    }
}
