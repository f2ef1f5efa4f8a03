package es.valridor.idbcn.util;

import es.valridor.android.network.RestTaskListener;

import org.json.JSONObject;

public class DefaultRestTaskListener implements RestTaskListener {
	@Override
	public void onCancelled() {}
	@Override
	public void onPostExecute(int httpStatus, JSONObject json) {}
	@Override
	public void onPreExecute() {}
	@Override
	public void onProgressUpdate(Integer... progress) {}
}
