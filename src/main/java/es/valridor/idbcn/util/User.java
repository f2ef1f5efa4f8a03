/*
 * Holds one user's profile fields and builds them from a JSON object through the JSON helper. load
 * maps the docType text onto the int constants. getAge works out the age from the dd/MM/yyyy
 * birthday and caches it in the age field. privatekey and certificate are not filled by load and
 * stay null unless set.
 */
package es.valridor.idbcn.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class User {
	
    public static final int NODOC = 0;
    public static final int NIF = 1;
    public static final int PASSPORT = 2;
    public static final int NIE = 3;
    public static final int OTHER = 2;
    
    private final static String DOC_NIF_STRING = "NIF";
    private final static String DOC_NIE_STRING = "NIE";
    private final static String DOC_OTHER_STRING = "OTHER";
    private final static String DOC_PASSPORT_STRING = "PASSPORT";
    private final static String DOC_NONE_STRING = "NONE";

	private int docType = NODOC;
	private int status;
	private String name, surname, surname2, doc, email, alias, phoneNumber;
	private String birthday;
    /**
     * -1 means the age has not been computed yet; getAge stores its result here and returns it on
     * later calls.
     */
    private int age = -1;
    /**
     * Shared by all instances and parses the day first, so "05/03/2025" is 5 March.
     */
    private static final SimpleDateFormat sdfDay = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
	private boolean consent = false;
	private String privatekey;
	private String certificate;
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSurname() {
		return surname;
	}
	public void setSurname(String surname) {
		this.surname = surname;
	}
	public String getSurname2() {
		return surname2;
	}
	public void setSurname2(String surname2) {
		this.surname2 = surname2;
	}
	public int getDocType() {
		return docType;
	}
	public void setDocType(int docType) {
		this.docType = docType;
	}

	/**
	 * NODOC and any unrecognized code give NONE.
	 */
	public String getDocTypeString() {
		String r = DOC_NONE_STRING;
		if (this.docType == NIF) r = DOC_NIF_STRING;
		else if (this.docType == NIE) r = DOC_NIE_STRING;
		else if (this.docType == PASSPORT) r = DOC_PASSPORT_STRING;
		else if (this.docType == OTHER)r = DOC_OTHER_STRING;
		return r;		
	}
	
	public String getDoc() {
		return doc;
	}
	public void setDoc(String doc) {
		this.doc = doc;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public boolean isConsent() {
		return consent;
	}
	public void setConsent(boolean consent) {
		this.consent = consent;
	}
	public String getCertificate() {
		return certificate;
	}
	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}
	public String getPrivatekey() {
		return privatekey;
	}
	
	public void setPrivatekey(String privatekey) {
		this.privatekey = privatekey;
	}

	public static User load(JSONObject data) {
		
		// Returns null for null data; otherwise every profile field is read from data.
		User u = null;
		
		if (data != null) {
				
			JSON info = new JSON(data);
			u = new User();
			u.status = info.getInt("status");
			u.name = info.getString("name");
			u.surname = info.getString("surname");
			u.surname2 = info.getString("surname2");
			String docType = info.getString("docType");
			if (docType == null) docType = "";
			// Any docType text other than NIF or NIE, including a missing one, ends up as
			// PASSPORT. Matching ignores case, so "nie" gives NIE.
			u.docType = PASSPORT;
			if (docType.toUpperCase(Locale.getDefault()).equals("NIF")) u.docType = NIF;
			else if (docType.toUpperCase(Locale.getDefault()).equals("NIE")) u.docType = NIE;
			if (docType.toUpperCase(Locale.getDefault()).startsWith("PAS")) u.docType = PASSPORT;
			u.doc = info.getString("doc");
			u.email = info.getString("email");
			u.alias = info.getString("alias");
			u.phoneNumber = info.getString("phone");
			u.birthday = info.getString("birthday");
			u.consent = info.getBoolean("consent");
		}
		return u;
	}

    public int getAge() {
        // A birthday that fails to parse leaves 0 cached, so later calls keep returning 0. A null
        // birthday returns 0 and caches nothing.
        if (age >= 0) return age;
        if (birthday != null) {
            age = 0;
            Calendar now = Calendar.getInstance();
            Calendar calbirthday = Calendar.getInstance();
            try {
                calbirthday.setTime(sdfDay.parse(birthday));
                // Birthdays in the future leave the age at 0
                if (now.compareTo(calbirthday) >= 0) {
                    // Example: born 20/10/2000, checked on 05/03/2025, gives 2025 - 2000 = 25,
                    // then 24 because 5 March comes before 20 October.
                    age = now.get(Calendar.YEAR) - calbirthday.get(Calendar.YEAR);
                    // Month times 100 plus day orders dates within a year: Calendar months start
                    // at 0, so 5 March is 2*100+5 = 205 and 20 October is 920.
                    if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
                            < calbirthday.get(Calendar.MONTH) * 100 + calbirthday.get(Calendar.DAY_OF_MONTH)) {
                        age--;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return age;
        }
        return 0;
    }
}
