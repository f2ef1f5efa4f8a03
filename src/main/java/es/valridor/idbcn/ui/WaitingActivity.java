package es.valridor.idbcn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.Mobile;

public class WaitingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Mobile.updateLanguage(this.getApplicationContext());
		super.onCreate(savedInstanceState);
		// First we set the no title flag
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Then set the theme
		this.setTheme(R.style.popup_notification);
		// Then set content view
		setContentView(R.layout.waiting);
	}
}
