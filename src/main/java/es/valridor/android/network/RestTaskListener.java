/*
 * Callback set for a REST task: before start, on finish with an int result and JSON body, on
 * cancel, on progress.
 */
package es.valridor.android.network;

import org.json.JSONObject;

public interface RestTaskListener {
	public void onPreExecute();
	
	public void onPostExecute(int result, JSONObject JSONResult);
	
	public void onCancelled();
	
	public void onProgressUpdate(Integer... values);
}
