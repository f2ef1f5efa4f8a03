package server;

import java.security.PublicKey;

/**
 * One citizen's identity as the stand-in server (IdServer) keeps it in memory, one per mobile.
 * Tests get a copy from IdServer.user(mobile) and read it through the getters.
 */
public class Identity {

	String mobile, name, surname, surname2, docType, doc, email, birthday, alias;
	boolean consent;
	int status;
	/** The 20 digits, without dashes. */
	String caid;
	String phoneId, pushId, lastTicket;
	PublicKey publicKey;

	Identity copy() {
		Identity c = new Identity();
		c.mobile = mobile; c.name = name; c.surname = surname; c.surname2 = surname2;
		c.docType = docType; c.doc = doc; c.email = email; c.birthday = birthday; c.alias = alias;
		c.consent = consent; c.status = status; c.caid = caid;
		c.phoneId = phoneId; c.pushId = pushId; c.lastTicket = lastTicket; c.publicKey = publicKey;
		return c;
	}

	public String getMobile() { return mobile; }
	public String getName() { return name; }
	public String getSurname() { return surname; }
	public String getSurname2() { return surname2; }
	public String getDocType() { return docType; }
	public String getDoc() { return doc; }
	public String getEmail() { return email; }
	public String getBirthday() { return birthday; }
	public String getAlias() { return alias; }
	public boolean isConsent() { return consent; }
	/** 1 registered, 2 accredited, 3 blocked (a revoked identity is removed). */
	public int getStatus() { return status; }
	/** The CAID as the app sends it: NNNN-NNNN-NNNN-NNNN-NNNN. */
	public String getCaid() { return caid.replaceAll("(\\d{4})(?=\\d)", "$1-"); }
	public String getPhoneId() { return phoneId; }
	public String getPushId() { return pushId; }
	public String getLastTicket() { return lastTicket; }
	/** The key of the last CSR accepted, or null. */
	public PublicKey getPublicKey() { return publicKey; }
}
