/*
 * Static facade in which every method forwards its arguments unchanged to CryptImpl and returns
 * its result, so all behaviour and thrown exceptions come from there. savePrivateKey,
 * updatePrivateKey, getPrivateKey and sign each take a Context, a pin (old and new pin for update)
 * and a baseEncryptKey string, and signing and CSR generation declare throws Exception.
 */
package es.valridor.android.network;

import android.content.Context;

import es.valridor.lib.impl.a.CryptImpl;

import java.util.Map;

public class Crypt {

	/**
	 * Takes a boxed Integer, so an int argument is autoboxed before CryptImpl.hashPin sees it.
	 */
	public static String hashN(Integer pin) {
		return CryptImpl.hashPin(pin);
	}
	
	public static void savePrivateKey(Context context, String pemPrivateKey, String pin, String baseEncryptKey) {
		CryptImpl.savePrivateKey(context, pemPrivateKey, pin, baseEncryptKey);
	}
	
	public static void updatePrivateKey(Context context, String oldPin, String newPin, String baseEncryptKey) {
		CryptImpl.updatePrivateKey(context, oldPin, newPin, baseEncryptKey);
	}
	
	/**
	 * Package-private, so only code in this package, such as
	 * Security.signStringWithPreferencesPrivateKey, can read the key back this way.
	 */
	static String getPrivateKey(Context context, String pin, String baseEncryptKey) {
		return CryptImpl.getPrivateKey(context, pin, baseEncryptKey);
	}
	
	public static void invalidatePrivteKey(Context context) {
		CryptImpl.invalidatePrivateKey(context);
	}
	
	public static String sign(Context context, String toSign, String pin, String baseEncryptKey) throws Exception {
		return CryptImpl.sign(context, toSign, pin, baseEncryptKey);
	}
	
	/**
	 * Passes five subject values; the country argument of Security.generateCertificateRequest is
	 * not part of this signature.
	 */
	public static Map.Entry<String,String> generateCertificateRequest(String CN, String GIVENNAME, String SURNAME, String TELEPHONE_NUMBER, String SERIALNUMBER) throws Exception {
		return CryptImpl.generateCertificateRequest(CN, GIVENNAME, SURNAME, TELEPHONE_NUMBER, SERIALNUMBER);
	}

    private static byte[] getEncryption256Key(String baseEncryptKey, String pin) {
        return CryptImpl.encryptionKey(baseEncryptKey, pin);
    }
}
