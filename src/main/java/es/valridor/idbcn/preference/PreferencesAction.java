/*
 * Holds one row of the preferences list: a display name, a URL, an int type and an id. The
 * activity builds these rows, the adapter shows the name, and the click handler opens the URL for
 * type 0 rows and matches the id for the others.
 */
package es.valridor.idbcn.preference;

public class PreferencesAction {
	private String preferenceName;
	private String preferenceURL;
	private int type;
	private int preferenceId;

	/**
	 * The id is set only here, since no setter exists for it.
	 */
	public PreferencesAction(String preferenceName, String URL, int type, int id){
		this.preferenceName = preferenceName;
		this.preferenceURL = URL;
		this.type = type;
		this.preferenceId = id;
	}

	/**
	 * @return the preferenceName
	 */
	public String getPreferenceName() {
		return preferenceName;
	}

	/**
	 * @param preferenceName the preferenceName to set
	 */
	public void setPreferenceName(String preferenceName) {
		this.preferenceName = preferenceName;
	}

	/**
	 * @return the preferenceURL
	 */
	public String getPreferenceURL() {
		return preferenceURL;
	}

	/**
	 * @param preferenceURL the preferenceURL to set
	 */
	public void setPreferenceURL(String preferenceURL) {
		this.preferenceURL = preferenceURL;
	}

	public int getType(){
		return this.type;
	}

	public void setType(int type){
		this.type = type;

	}

	public int getPreferenceId(){
		return this.preferenceId;

	}

}
