/*
 * Shows a conditions page in a WebView and records the user's acceptance. The page URL and header
 * title come from the "webURL" and "title" intent extras. The accept button stays invisible until
 * the checkbox is ticked; pressing it stores Config.V_LEGAL as the confirmed version and starts
 * SplashActivity so the version check runs again. A host-lookup error while loading opens a reload
 * popup, and onActivityResult reloads the page when that popup returns result 0. Cookie syncing
 * starts in onResume and stops in onPause.
 */
package es.valridor.idbcn.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.Config;
import es.valridor.idbcn.util.Mobile;

public class WebViewNewConditionsActivity extends Activity {

	/**
	 * These defaults are replaced in onCreate by the intent extras; a missing extra leaves null,
	 * not the default value.
	 */
	private String urlTitle = "idBCN";
	private String url = "http://www.city-portal.example";
	/**
	 * Request code for the reload popup, compared in onActivityResult to decide whether to reload.
	 */
	private static int RELOAD_CODE = 0;
	private static int CLOSE_CODE = 1;

	private TextView title;

	private WebView myWebView;
	private CheckBox acceptTechnicalConditionsBox ;
	private Button acceptButton;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Mobile.updateLanguage(this.getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_new_conditions);

		title = (TextView) findViewById(R.id.header_title);

		Intent intent = getIntent();

		try{
			url = intent.getStringExtra("webURL");
			urlTitle = intent.getStringExtra("title");
			title.setText(urlTitle);
		}catch(Exception e){
			e.printStackTrace();
			// finish() only marks the activity to close, so the rest of onCreate still runs after
			// it.
			finish();
		}
		
		acceptTechnicalConditionsBox = (CheckBox) findViewById(R.id.activity_new_conditions_accept_conditions_check);
		acceptTechnicalConditionsBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// acceptButton is assigned after this listener is registered, but it is only read
				// on a click, and by then onCreate has finished.
				if(acceptTechnicalConditionsBox.isChecked())
					acceptButton.setVisibility(View.VISIBLE);
				else
					acceptButton.setVisibility(View.INVISIBLE);
			}
		});

		acceptButton = (Button) findViewById(R.id.activity_new_conditions_accept);
		acceptButton.setVisibility(View.INVISIBLE);
		acceptButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Storing the current legal version records the acceptance; SplashActivity is
				// started again so its /init check can still show an update popup.
				Mobile.setConfirmedVersion(getApplicationContext(), Config.V_LEGAL);
				// verificar update version: si hace falta actualizar, mostrar popup desde SplashActivity
				Intent intent = new Intent(WebViewNewConditionsActivity.this, SplashActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// createInstance must run before the getInstance calls in onResume and onPause.
		CookieSyncManager.createInstance(getApplicationContext()); 

		// Access webpage specified
		myWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Any URL containing "pdf" is wrapped in an online document-viewer URL, because the
		// WebView does not render PDF files itself.
		if (url.contains("pdf")){
			myWebView.loadUrl("https://docs.google.com/gview?embedded=true&url="+url);		
		} else {
			myWebView.setWebViewClient(new MyWebViewClient());
			myWebView.loadUrl(url);
		}
		// A WebView holds a single client, so from here on this one handles page events; it reacts
		// only to ERROR_HOST_LOOKUP.
		myWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
					showTwoButtonsPopup(getApplicationContext(), getApplicationContext().getString(R.string.error), getApplicationContext().getResources().getString(R.string.server_connect_error), getApplicationContext().getString(R.string.reload), RELOAD_CODE);
				} 
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	private void showTwoButtonsPopup(Context context, String title, String msg, String acceptButtonName, int forResult) {
		Intent intent = new Intent(this, PopupMessageTwoButtonsActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("body", msg);
		intent.putExtra("accept_button_title",context.getString(R.string.reload));
		startActivityForResult(intent, forResult);
	}

	/*
	 * When reload button is clicked on error, reload it
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			// A missing "result" defaults to 1, so only an explicit 0 from the popup triggers a
			// reload.
			int result = data.getIntExtra("result", 1);
			if (result==0) {
				if (requestCode == RELOAD_CODE) {
					myWebView.reload();
				}
			}
		}
	}
}
