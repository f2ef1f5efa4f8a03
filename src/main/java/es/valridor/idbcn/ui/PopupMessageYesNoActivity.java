/*
 * Shows a two-button yes/no popup whose title and body come from the launching intent's "title"
 * and "body" extras. onCreate sets up the window before inflating the layout, fills the two text
 * views, and then wires both buttons. Each button returns the launching intent itself as result
 * data, with an int "result" extra (0 for yes, 1 for no), under RESULT_OK and then closes the
 * popup.
 */
package es.valridor.idbcn.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.Mobile;

public class PopupMessageYesNoActivity extends Activity {

	private String popupTitle;
	private String popupBody;

	private TextView titleView;
	private TextView bodyView;

	private Button acceptButton;
	private Button cancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// Applies the app language before super.onCreate and layout inflation, so the layout text
		// and the yes/no labels resolve in that language.
		Mobile.updateLanguage(this.getApplicationContext());
		super.onCreate(savedInstanceState);
		// First we set the no title flag
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keep screen lit while activity in foreground
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Then set the theme
		this.setTheme(R.style.popup_notification);
		// Then set content view
		setContentView(R.layout.activity_popup_two_buttons_message);

		// Retrieve data
		popupTitle = getIntent().getStringExtra("title");
		popupBody = getIntent().getStringExtra("body");
		setPopupTitle(popupTitle);
		setBody(popupBody);

		acceptButton = (Button) findViewById(R.id.activity_popup_two_buttons_message_accept);
		acceptButton.setText(R.string.yes);
		acceptButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Reusing getIntent() sends the "title" and "body" extras back to the caller along
				// with "result", and the caller tells the two buttons apart only by that int.
				Intent returnIntent = getIntent();
				returnIntent.putExtra("result", 0);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		});

		cancelButton = (Button) findViewById(R.id.activity_popup_two_buttons_message_cancel);
		cancelButton.setText(R.string.no);
		cancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent returnIntent = getIntent();
				returnIntent.putExtra("result", 1);
				setResult(Activity.RESULT_OK,returnIntent);
				finish();
			}
		});
	}

	private void setBody(String text) {
		bodyView = (TextView) findViewById(R.id.activity_popup_two_buttons_message_body);
		bodyView.setText(text);
	}

	private void setPopupTitle(String title) {
		titleView = (TextView) findViewById(R.id.activity_popup_two_buttons_message_title);
		titleView.setText(title);
	}
}
