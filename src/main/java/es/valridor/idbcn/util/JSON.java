/*
 * Wraps a JSONObject so reads never throw: an object or string comes back null when missing, a
 * double null when missing or not numeric, an int 0 and a boolean false.
 */
package es.valridor.idbcn.util;

import org.json.JSONObject;

/**
 * Reads a JSONObject without exceptions: a missing key gives null, 0 or false.
 */
public class JSON {

	private JSONObject json;

	public JSON(JSONObject json) {
		this.json = json;
	}

	public JSON getJSON(String key) {
		JSONObject o = json.optJSONObject(key);
		return o == null ? null : new JSON(o);
	}

	public String getString(String key) {
		// isNull is true for a missing key and for a JSON null, so both give null rather than
		// optString's fallback.
		return json.isNull(key) ? null : json.optString(key);
	}

	public Double getDouble(String key) {
		double d = json.optDouble(key);
		return Double.isNaN(d) ? null : d;
	}

	public int getInt(String key) {
		return json.optInt(key);
	}

	public boolean getBoolean(String key) {
		return json.optBoolean(key);
	}
}
