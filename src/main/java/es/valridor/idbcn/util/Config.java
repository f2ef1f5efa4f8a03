/*
 * Holds app settings in one eagerly created shared instance, next to mutable static constants.
 * Defaults come from the field initialisers. load then overrides them from the server's /init
 * payload, reading the "params" object for timeouts, URLs, email and timings, and the
 * "forceUpdate" object for the forced-update popup text.
 */
package es.valridor.idbcn.util;

/**
 * Static configuration class 
 *
 */
public class Config {

	// Constants
	public static boolean HACK_PHONE = false;
	public static String URL_BASE = "https://mobile.service.example/m/app/001";
	public static int V_LEGAL = 1;
	public static boolean DSV = false;
	public static boolean CHANGE_MODE_ENABLED = false;
	private static final String C2DM_USER = "push-sender@mail.example";
	/**
	 * Milliseconds; load converts the server value, which is in seconds.
	 */
	public static Double appointmentLapseTime = 604800000.0; // 7 days
	
	// Singleton
	private static Config me = new Config();
	
	// Global
	public int urlConnectionTimeout = 15;
	public int csrConnectionTimeout = 60;
	public String urlRootPath = URL_BASE;
	public String urlAuthWord = "AUTH_WORD_PLACEHOLDER";
	public String urlIdBCN = "http://www.info-portal.example/app";
	public String urlHelp = "http://www.info-portal.example/app/ca/help";
	public String urlLegal = "http://www.legal-terms.example/ca/condicions?versio=print"; // Technical and legal conditions
	public String urlConsent = "http://www.legal-terms.example/ca/condicions?versio=print#informacio"; // Receive data by SMS
	public String emailBCNCatTo = "contact@city.example";
	public double loginTime = 60;
	
	// Forced update popup data
    public String fu_title = null;
    public String fu_message = null;
    public String fu_button = null;
    public String fu_url = null;
	
	public static String getC2DMSender() {
		return C2DM_USER;
	}
	
	private Config() {
	}
	
	/**
	 * Each field changes only when its key is present, so a partial payload keeps the other
	 * values. The forceUpdate fields are never set back to null, so values from an earlier load
	 * stay on the shared instance.
	 */
	public void load(JSON json) {
		JSON root = json;
		json = json.getJSON("params");
		if (json != null) {
			Double x;
			String s;

			x = json.getDouble("urlConnectionTimeout");
			// Numbers arrive as Double and are truncated here: 15.9 becomes 15.
			if (x != null) urlConnectionTimeout = x.intValue();
			
			x = json.getDouble("csrConnectionTimeout");
			if (x != null) csrConnectionTimeout = x.intValue();

			s = json.getString("urlRootPath");
			if (s != null) urlRootPath = s;
			
			s = json.getString("urlAuthWord");
			if (s != null) urlAuthWord = s;
			
			s = json.getString("urlIdBCN");
			if (s != null) urlIdBCN = s;
			
			s = json.getString("urlHelp");
			if (s != null) urlHelp = s;
			
			s = json.getString("urlLegal");
			if (s != null) urlLegal = s;
						
			s = json.getString("emailBCNCatTo");
			if (s != null) emailBCNCatTo = s;
			
			x = json.getDouble("loginTime");
			if (x != null) loginTime = x.doubleValue();
						
			x = json.getDouble("appointmentLapseTime");
			// The server sends seconds: 604800 times 1000 gives 604800000.0 ms, the 7-day default.
			if (x != null) appointmentLapseTime = x.doubleValue()*1000.0 ;
		}
					
		// Check force update
		json = root.getJSON("forceUpdate");
		if (json != null) {
			String s;
			s = json.getString("title");
			if (s != null) {
				fu_title = s;
			}
			s = json.getString("message");
			if (s != null) {
				fu_message = s;					
			}
			s = json.getString("button");
			if (s != null) {
				fu_button = s;					
			}
			s = json.getString("android_url");
			if (s != null) {
				fu_url = s;									
			}
		}
		
	}
	

	
	public static Config getInstance() {
		return me;
	}
	
}
