/*
 * Shows a confirmation popup with a title, a body, and accept and cancel buttons, all text coming
 * from intent extras, with optional extras to rename the buttons. The answer goes back through
 * setResult: accept gives RESULT_OK with result 0, cancel gives RESULT_CANCELED with result 1, and
 * each closes the popup. PinEntryActivity reads this in onActivityResult to decide whether to
 * start the block or revoke request.
 */
package es.valridor.idbcn.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.Mobile;

/**
 * Popup window that presents two buttons to the user (a confirm and cancel button).
 */
public class PopupMessageTwoButtonsActivity extends Activity {

    private TextView titleView;
    private TextView bodyView;
    private Button acceptButton;
    private Button cancelButton;

    private String popupTitle;
    private String popupBody;
	/**
	 * Filled only from the webTitle and urlLink extras; a non-null urlLink switches the body to
	 * HTML with a tap handler.
	 */
	private String webTitle = null;
	private String urlLink = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Mobile.updateLanguage(getApplicationContext());
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTheme(R.style.popup_notification);
        setContentView(R.layout.activity_popup_two_buttons_message);
		
        popupTitle = getIntent().getStringExtra("title");
        popupBody = getIntent().getStringExtra("body");
        // The button setters look the buttons up themselves, so labels can be set before the
        // fields are assigned below; findViewById later returns the same views, so the labels
        // stay.
        if(getIntent().getStringExtra("accept_button_title")!=null){
        	setAcceptButtonTitle(getIntent().getStringExtra("accept_button_title"));
        }
    	if(getIntent().getStringExtra("cancel_button_title")!=null){
    		setCancelButtonTitle(getIntent().getStringExtra("cancel_button_title"));
    	}
    	if(getIntent().getStringExtra("webTitle")!=null){
    		webTitle = getIntent().getStringExtra("webTitle");
    	}
    	if(getIntent().getStringExtra("urlLink")!=null){
    		urlLink = getIntent().getStringExtra("urlLink");
    	}
        setPopupTitle(popupTitle);
       	if(urlLink!=null){
    		setBodyWithUrl(popupBody, urlLink, webTitle);
    	}else{
    		setBody(popupBody);
    	}

        acceptButton = (Button) findViewById(R.id.activity_popup_two_buttons_message_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reuses the incoming intent as the result, so its extras such as title and body
				// travel back together with result.
				Intent returnIntent = getIntent();
			    returnIntent.putExtra("result",0);
			    setResult(RESULT_OK ,returnIntent);
			    finish();
			}
		});
        
        cancelButton = (Button) findViewById(R.id.activity_popup_two_buttons_message_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closing with back instead leaves the default RESULT_CANCELED with no data, which
				// callers checking data for null can tell apart from this button.
				Intent returnIntent = getIntent();
				returnIntent.putExtra("result",1);
				setResult(RESULT_CANCELED, returnIntent);        
				finish();
			}
		});
    }
    

    private void setBody(String body) {
        bodyView = (TextView) findViewById(R.id.activity_popup_two_buttons_message_body);
        bodyView.setText(body);
    }
    
    /**
     * Renders the body as HTML and makes the whole body view open the link from the
     * appointment_dialog_message_url string resource when tapped.
     */
    private void setBodyWithUrl(String body, String url, String webTitle) {
        bodyView = (TextView) findViewById(R.id.activity_popup_two_buttons_message_body);
        bodyView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(getApplicationContext()
								.getResources()
								.getString(
										R.string.appointment_dialog_message_url)));
				startActivity(browserIntent);
			}
			
		});       
        // Html.fromHtml turns tags in the body into styled text.
        bodyView.setText(Html.fromHtml(body));
    }

    
    private void setPopupTitle(String title) {
        titleView = (TextView) findViewById(R.id.activity_popup_two_buttons_message_title);
        titleView.setText(title);
    }
 
    /**
     * Looks up the accept button so it can be called before onCreate assigns acceptButton.
     */
    private void setAcceptButtonTitle(String title) {
        acceptButton = (Button) findViewById(R.id.activity_popup_two_buttons_message_accept);
        acceptButton.setText(title);
    }
   
    private void setCancelButtonTitle(String title) {
        cancelButton = (Button) findViewById(R.id.activity_popup_two_buttons_message_cancel);
        cancelButton.setText(title);
    }

}
