/*
 * Runs one form-encoded POST off the UI thread and reports to a RestTaskListener on the UI thread.
 * Parameters are collected with addParameter before execute. doInBackground builds the URL from
 * Config's root path and the action, sends the body, reads the whole answer and parses it as JSON.
 * onPostExecute then passes the answer's error code along with it.
 */
package es.valridor.lib.impl.a;

import android.os.AsyncTask;

import es.valridor.android.network.RestTaskListener;
import es.valridor.idbcn.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Posts its parameters form-encoded to the server and hands the JSON answer to the listener.
 */
public abstract class RestTaskBase extends AsyncTask<String, Integer, JSONObject> {

	private RestTaskListener listener;
	private StringBuilder parameters = new StringBuilder();
	private String file;
	/**
	 * -1 means Config's urlConnectionTimeout is used; any other value is taken as seconds.
	 */
	private int timeout = -1;

	public RestTaskBase(RestTaskListener listener) {
		this.listener = listener;
	}

	public void addParameter(String name, String value) {
		// A null value leaves out the whole pair.
		if (value == null) return;
		try {
			if (parameters.length() > 0) parameters.append('&');
			// Names and values are URL-encoded in UTF-8: ("a b", "x&y") adds a+b=x%26y, after an
			// '&' when earlier pairs exist.
			parameters.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void addParameter(String name, int value) {
		addParameter(name, Integer.toString(value));
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}

	public void setTimeout(int seconds) {
		this.timeout = seconds;
	}

	protected URL createURL(String action) throws MalformedURLException {
		return new URL(Config.getInstance().urlRootPath + action);
	}

	@Override
	protected JSONObject doInBackground(String... actions) {
		try {
			// When execute gets no argument, the file set earlier is used as the action.
			URL url = createURL(actions.length == 0 ? getFile() : actions[0]);
			// Converts seconds to milliseconds for both the connect and the read timeout:
			// setTimeout(5) gives 5000 for each.
			int millis = (timeout < 0 ? Config.getInstance().urlConnectionTimeout : timeout) * 1000;
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(millis);
			connection.setReadTimeout(millis);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(parameters.toString().getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads to the end of the stream, so the answer is decoded as UTF-8 only once it is
			// complete.
			for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
			in.close();
			connection.disconnect();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			// Any failure gives null: a connection error, an error status (getInputStream throws
			// for it), or an answer that is not JSON.
			return null;
		}
	}

	@Override
	protected void onPreExecute() {
		listener.onPreExecute();
	}

	@Override
	protected void onPostExecute(JSONObject json) {
		// A null answer and an answer without "error" both give -1; otherwise the answer's own
		// error value is passed.
		listener.onPostExecute(json == null ? -1 : json.optInt("error", -1), json);
	}

	@Override
	protected void onCancelled() {
		listener.onCancelled();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		listener.onProgressUpdate(values);
	}
}
