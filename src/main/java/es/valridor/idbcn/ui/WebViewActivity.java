package es.valridor.idbcn.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.Mobile;

/**
 * Shows the "webURL" extra under a header with the "title" extra.
 */
public class WebViewActivity extends Activity {

	// Set by MyWebViewClient before it opens a PDF: the screen closes when the user comes back
	public static boolean forceFinish = false;

	private MyWebViewClient client = new MyWebViewClient();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Mobile.updateLanguage(this.getApplicationContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		forceFinish = false;

		((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra("title"));

		CookieSyncManager.createInstance(getApplicationContext());
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(client);
		webView.loadUrl(getIntent().getStringExtra("webURL"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (forceFinish) {
			forceFinish = false;
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		client.deleteFiles();
		super.onDestroy();
	}
}
