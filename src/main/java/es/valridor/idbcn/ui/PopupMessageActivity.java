/*
 * Shows a popup with a title and body taken from intent extras and one button, whose label the
 * optional buttonText extra replaces. With a url extra the button opens that address in a view
 * intent and leaves the popup open; without it the button just closes the popup.
 */
package es.valridor.idbcn.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.Mobile;

/**
 * Popup window that shows a message together with a confirm button.
 */
public class PopupMessageActivity extends Activity {

    private TextView titleView;
    private TextView bodyView;
    private Button acceptButton;

    private String popupTitle;
    private String popupBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Mobile.updateLanguage(getApplicationContext());
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on while the popup is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setTheme(R.style.popup_notification);
        setContentView(R.layout.activity_popup_message);
		
		acceptButton = (Button) findViewById(R.id.activity_popup_message_accept);

        popupTitle = getIntent().getStringExtra("title");
        popupBody = getIntent().getStringExtra("body");
        if(getIntent().getStringExtra("buttonText")!=null){
        	acceptButton.setText(getIntent().getStringExtra("buttonText"));
        }
        setPopupTitle(popupTitle);
        setBody(popupBody);
        // Final so the click listener can read it after onCreate returns.
        final String url = getIntent().getStringExtra("url");
        
        acceptButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(url!= null){
					Intent goToMarket = new Intent(Intent.ACTION_VIEW) ;
					goToMarket.setData(Uri.parse(url)) ;
					startActivity(goToMarket) ;       
				} else  finish();
			}
		});
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up the body view on each call; onCreate calls it once, after setContentView.
     */
    private void setBody(String body) {
        bodyView = (TextView) findViewById(R.id.activity_popup_message_body);
        bodyView.setText(body);
    }

    /**
     * Needs the layout already set, since it looks up the title view.
     */
    private void setPopupTitle(String title) {
        titleView = (TextView) findViewById(R.id.activity_popup_message_title);
        titleView.setText(title);
    }  

}
