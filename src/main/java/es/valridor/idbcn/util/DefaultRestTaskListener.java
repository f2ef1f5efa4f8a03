/*
 * No-op implementation of every RestTaskListener callback, so callers such as SplashActivity
 * override only the ones they need.
 */
package es.valridor.idbcn.util;

import es.valridor.android.network.RestTaskListener;

import org.json.JSONObject;

public class DefaultRestTaskListener implements RestTaskListener {
	@Override
	public void onCancelled() {}
	@Override
	public void onPostExecute(int result, JSONObject json) {}
	@Override
	public void onPreExecute() {}
	@Override
	public void onProgressUpdate(Integer... progress) {}
}
