/*
 * Shows a progress dialog while pages load, reports load errors, and routes PDF links and
 * downloads to a background task that fetches the file and opens it in a PDF viewer. The first PDF
 * link lazily creates one HTTP client with its own cookie store, stores the context and registers
 * this object as the view's download listener; onDownloadStart does nothing until then. The task
 * copies the web view's cookies for the URL into that store so the request carries the same
 * session. Saved files go to private app storage and are remembered for deleteFiles.
 */
package es.valridor.idbcn.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cat.bcn.idbcn.R;

import es.valridor.idbcn.util.Util;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class MyWebViewClient extends WebViewClient implements DownloadListener {

	/**
	 * One page-load dialog, built on first use and reused for later pages.
	 */
	private ProgressDialog pd=null;
	/**
	 * Null until the first PDF link; initialize uses it as its run-once check.
	 */
	private AbstractHttpClient client=null;
	private CookieStore cookieStore=null;
	private Context context=null;
	/**
	 * Every file the PDF task saved, for deleteFiles.
	 */
	private Set<File> fileSet = new HashSet<File>();

	
	
	private void initialize(WebView view) {
		if (client==null) {
			client = new DefaultHttpClient();
			cookieStore = new BasicCookieStore();
			client.setCookieStore(cookieStore);
			view.setDownloadListener(this);
			context = view.getContext();
		}
	}
	
	
	/**
	 * Errors thrown by show are swallowed so page loading carries on.
	 */
	private void showPd(Context context) {
		if (pd==null) {
			pd = new ProgressDialog(context);
			pd.setMessage(context.getResources().getString(R.string.activity_menu_loading_service));
		}
		if (!pd.isShowing()) {
			try { pd.show(); } catch (Throwable t) {}
		}
	}
	
	private void cancelPd() {
		if (pd !=null && pd.isShowing()) {
			try { pd.cancel(); } catch (Throwable t) {}
		}
	}
		
	private void addFilename(File f) {
		if (f!=null)
			fileSet.add(f);
	}
	
	/**
	 * Files are deleted but stay in the set, so a repeat call tries them again.
	 */
	public void deleteFiles() {
		for (File f:fileSet){
			f.delete();
		}
	}
	
	@Override
	public void onPageFinished (
			WebView view,
			String url ) {
		super.onPageFinished(view, url);
		cancelPd();	
	}

	@Override
	public void onPageStarted (
			WebView view,
			String url,
			Bitmap favicon ) {
		super.onPageStarted(view, url, favicon);
		showPd(view.getContext());
	}

	@Override
	public void onReceivedError (
			WebView view,
			int errorCode,
			String description,
			String failingUrl ) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.e("idbcn", MyWebViewClient.class.getName() + " onReceiveError( x, " + errorCode + ", "+description+", " + ")");
		cancelPd();
    	Util.alertError(view.getContext(), R.string.activity_menu_loading_service_error);
	}


	/**
	 * URLs ending in "pdf" or containing pdf=1 or pdf=2 are fetched by PDFReader instead of
	 * loaded; the first two forms also set WebViewActivity.forceFinish, pdf=2 does not. E.g.
	 * ...?doc=7&pdf=2 is downloaded with forceFinish unchanged. Returning false lets the web view
	 * load anything else.
	 */
	@Override
	public boolean shouldOverrideUrlLoading (
			WebView view,
			String url ) {
		boolean result = false;
		if (url.endsWith("pdf") || url.contains("pdf=1") || url.contains("pdf=2")) {
			if (url.endsWith("pdf") || url.contains("pdf=1")) {
				WebViewActivity.forceFinish = true;
			}
			// It is a PDF: download it with the web view's cookies
			initialize(view);
			(new PDFReader(context)).execute(url);				
			result = true;
		}
		return result;
	}
	
	@Override
	public void onDownloadStart (
			String url,
			String userAgent,
			String contentDisposition,
			String mimetype,
			long contentLength ) {
		if (context!=null) {
			(new PDFReader(context)).execute(url);				
		}
	}
	
	
	/**
	 * The constructor shows the document dialog at once on the calling thread; onPostExecute
	 * closes it.
	 */
	class PDFReader extends AsyncTask<String, Void, File> {
		private Context context;
		private ProgressDialog pdFile = null;
		
		public PDFReader(Context ctx) {
			context = ctx;
			if (pdFile==null) {
				pdFile = new ProgressDialog(context);
				pdFile.setMessage(context.getString(R.string.activity_menu_loading_document));
			}
			pdFile.show();
		}

		@Override
		protected File doInBackground(String... params) {
			File result = null;
			try {
				String urlStr = params[0];
				URI remoteUri = URI.create(urlStr);
				HttpGet request = new HttpGet (remoteUri);
				String cookies = CookieManager.getInstance().getCookie(urlStr);
				if (cookies!=null) {
					for (String pair : cookies.split(";")) {
						String tokens[] = pair.trim().split("=", 2);
						String name = tokens[0];
						String value = "";
						if (tokens.length>1)
							value = tokens[1];
						
						// Verify if exists
						BasicClientCookie cookie = null;
						for(Cookie c: client.getCookieStore().getCookies()) {
							if (c.getName().equals(name)) {
								cookie = (BasicClientCookie) c;
								break;
							}
						}

						if (cookie==null) {
							cookie = new BasicClientCookie (name, value);
							client.getCookieStore().addCookie(cookie);
						}
						cookie.setValue(value);
						cookie.setDomain(remoteUri.getHost());
					}
				}

				HttpResponse response = client.execute(request);
				// Only status 200 saves a file. Its name is the trimmed text after the last '=' in
				// Content-Disposition, else default.pdf; e.g. "attachment; filename=doc.pdf" gives
				// doc.pdf, and an existing file of that name is overwritten.
				if (response.getStatusLine().getStatusCode()==200) {
					String disposition = "default.pdf";
					Header headerDisposition = response.getFirstHeader("Content-Disposition");
					String disp = (headerDisposition==null) ? "" : headerDisposition.getValue();
					String[] dispElem = disp.split("=");
					if (dispElem.length>0) {
						disp = dispElem[dispElem.length-1].trim();
						if (!Util.isEmpty(disp)) {
							disposition = disp;
						}
					}
					OutputStream out = context.openFileOutput(disposition, Context.MODE_PRIVATE);
					response.getEntity().writeTo(out);
					out.close();
					result = context.getFileStreamPath(disposition);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Util.alertError(context, R.string.activity_menu_loading_document_error);
			}
			if (result==null) {
				Util.alertError(context, R.string.activity_menu_loading_document_error);
			}
			// Null results are ignored by addFilename.
			addFilename(result);
			return result;
		}		
		
		@Override
		protected void onPostExecute (File f) {
			if (pdFile!=null && pdFile.isShowing()) {
				pdFile.cancel();
			}
			if (f!=null) {
				try {
					Uri path = DocumentProvider.getUri(context, f);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(path, "application/pdf");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					context.startActivity(intent);
				} catch (Throwable t) {
					Util.alertError(context, R.string.activity_menu_no_pdf_app_found);
				}				
			}
		}
	}
	
}
