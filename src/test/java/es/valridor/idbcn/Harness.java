package es.valridor.idbcn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cat.bcn.idbcn.R;

import es.valridor.android.network.Crypt;
import es.valridor.idbcn.util.Config;
import es.valridor.idbcn.ui.PopupMessageTwoButtonsActivity;
import es.valridor.idbcn.util.Mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.IdServer;

/**
 * Test helpers: the server stand-in the app is pointed at, and waiting for the app's requests.
 */
public final class Harness {

	private Harness() {
	}

	/** Starts a fresh stand-in on a free port and points the app at it, as a test device would be. */
	public static IdServer startServer() throws Exception {
		IdServer server = IdServer.start(0);
		Config.getInstance().urlRootPath = server.url();
		return server;
	}

	/** Runs the main looper until the condition holds; the app's requests run on real threads. */
	public static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts form fields (name, value, name, value...) to the stand-in, as the app does. */
	public static JSONObject post(IdServer server, String action, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + action).openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0; ) answer.write(b);
		return new JSONObject(answer.toString("UTF-8"));
	}

	/**
	 * An identity made without the screens: registered at the stand-in (accredited with its CAID for
	 * status 2, blocked too for 3), its key on the phone under the PIN, the phone in that status.
	 */
	public static void identity(IdServer server, Context context, String mobile, String doc, int pin, int status) throws Exception {
		post(server, "/user/register", "name", "Anna", "surname", "Puig", "surname2", "Vila", "docType", "NIF", "doc", doc,
				"email", "anna@mail.example", "birthday", "20/10/1990", "alias", "anna", "consent", "true", "mobile", mobile);
		Map.Entry<String, String> csr = Crypt.generateCertificateRequest("Anna", "Puig", "Vila", mobile, doc);
		post(server, "/user/csr", "csr", csr.getValue(), "doc", doc, "mobile", mobile);
		if (status >= Mobile.STATUS_ACCREDITED) {
			post(server, "/user/info", "mobile", mobile, "caid", server.user(mobile).getCaid());
		}
		if (status == Mobile.STATUS_BLOCKED) {
			post(server, "/user/lock", "mobile", mobile);
		}
		Mobile.setMobile(context, mobile);
		Mobile.setPin(context, pin);
		Mobile.setPrivateKey(csr.getKey());
		Mobile.savePrivateKey(context);
		Mobile.setStatus(context, status);
	}

	/** Waits for the app to start an activity. */
	public static Intent next() {
		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits for the app to start an activity of that type, skipping the others started before it. */
	public static Intent take(Class<?> type) {
		Intent[] found = new Intent[1];
		await(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
				if (i.getComponent().getClassName().equals(type.getName())) found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Builds the activity of that type that the app starts next. */
	public static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type, take(type)).setup().get();
	}

	/** Types digits on a PIN screen's keys. */
	public static void pin(Activity screen, String digits) {
		int[] keys = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.pin5, R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};
		for (char c : digits.toCharArray()) screen.findViewById(keys[c - '0']).performClick();
	}

	/** Presses a button of the two-button popup the screen opened and hands its answer back. */
	public static void answer(Activity screen, int button) {
		Intent intent = take(PopupMessageTwoButtonsActivity.class);
		Activity popup = Robolectric.buildActivity(PopupMessageTwoButtonsActivity.class, intent).setup().get();
		popup.findViewById(button).performClick();
		shadowOf(screen).receiveResult(intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}
}
