/*
 * Tests the web screens against a local JDK HttpServer, which records each request's Cookie header
 * and answers every path with a small PDF attachment. open builds a screen with webURL and title
 * extras. Because Robolectric's WebView loads nothing, the tests call the screen's WebViewClient
 * directly to cover load errors, a PDF link, and the conditions screen. The PDF link is downloaded
 * with the page's cookies and handed to a viewer through a content URI. The conditions screen
 * reloads after an error once the user accepts.
 */
package es.valridor.idbcn.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import cat.bcn.idbcn.R;

import com.sun.net.httpserver.HttpServer;

import es.valridor.idbcn.Harness;

import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	/**
	 * The body every request gets; the test reads it back through the viewer's content URI.
	 */
	private static final byte[] PDF = "%PDF-1.4 receipt".getBytes();
	private HttpServer http;
	private String site;
	private String cookie;
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 takes any free port; site is built from the one chosen.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			// Overwritten on every request, so each check sees the cookies of the latest download.
			cookie = ex.getRequestHeaders().getFirst("Cookie");
			ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=receipt.pdf");
			ex.sendResponseHeaders(200, PDF.length);
			ex.getResponseBody().write(PDF);
			ex.close();
		});
		http.start();
		site = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void tearDown() {
		http.stop(0);
	}

	private <T extends Activity> ActivityController<T> open(Class<T> screen, String url) {
		Intent intent = new Intent(app, screen).putExtra("webURL", url).putExtra("title", "Taxes");
		return Robolectric.buildActivity(screen, intent).setup();
	}

	@Test
	public void showsThePageAndTitleAndAlertsALoadError() {
		WebViewActivity web = open(WebViewActivity.class, site + "/taxes").get();
		WebView view = web.findViewById(R.id.webview);
		assertEquals("Taxes", ((TextView) web.findViewById(R.id.header_title)).getText().toString());
		assertEquals(site + "/taxes", shadowOf(view).getLastLoadedUrl());

		// A name-not-resolved error must raise an alert whose body is the loading-service error
		// text.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", site + "/taxes");
		assertEquals(app.getString(R.string.activity_menu_loading_service_error), Harness.next().getStringExtra("body"));
	}

	@Test
	public void aPdfLinkIsDownloadedWithThePageCookiesAndOpened() throws Exception {
		ActivityController<WebViewActivity> controller = open(WebViewActivity.class, site + "/taxes");
		WebView view = controller.get().findViewById(R.id.webview);
		CookieManager.getInstance().setCookie(site, "session=abc=123");
		CookieManager.getInstance().setCookie(site, "lang=ca");
		// True means the app takes the PDF link itself instead of letting the WebView load it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, site + "/receipt?id=7&pdf=1"));

		Intent viewer = Harness.next();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals("content", viewer.getData().getScheme());
		// The viewer reads the file only through the content URI, so read permission must be
		// granted.
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		InputStream document = app.getContentResolver().openInputStream(viewer.getData());
		assertArrayEquals(PDF, document.readAllBytes());
		document.close();
		// Both cookies set for the site reach the download, and a value containing '=' stays
		// whole.
		assertEquals("lang=ca; session=abc=123", cookie);

		// A replaced session cookie must show in the next download, so cookies are read again for
		// each download.
		CookieManager.getInstance().setCookie(site, "session=def");
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, site + "/receipt?id=8&pdf=1");
		Harness.next();
		assertEquals("lang=ca; session=def", cookie);
		// Pausing and resuming after a download must finish the screen.
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void newConditionsReloadAfterAnErrorWhenAsked() {
		WebViewNewConditionsActivity conditions = open(WebViewNewConditionsActivity.class, site + "/conditions").get();
		WebView view = conditions.findViewById(R.id.webview);
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", site + "/conditions");

		// On a load error this screen asks with a two-button popup, and its result is handed back
		// by hand.
		Intent ask = shadowOf(conditions).getNextStartedActivity();
		assertEquals(app.getString(R.string.server_connect_error), ask.getStringExtra("body"));
		PopupMessageTwoButtonsActivity popup = Robolectric.buildActivity(PopupMessageTwoButtonsActivity.class, ask).setup().get();
		popup.findViewById(R.id.activity_popup_two_buttons_message_accept).performClick();
		shadowOf(conditions).receiveResult(ask, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
		// Accepting reloads the page exactly once.
		assertEquals(1, shadowOf(view).getReloadInvocations());
	}
}
