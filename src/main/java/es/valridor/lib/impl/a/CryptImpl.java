/*
 * Keeps one private key in the default shared preferences, encrypted with a key derived from the
 * mobile and PIN, and hashes PINs. savePrivateKey encrypts and stores it, getPrivateKey reads and
 * decrypts it, and updatePrivateKey chains the two to move it to a new PIN. invalidatePrivateKey
 * removes the entry; signing and CSR generation are handed to Security.
 */
package es.valridor.lib.impl.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import es.valridor.android.network.Security;

import java.security.MessageDigest;
import java.util.Map;

/**
 * PIN hash, private key storage under phone and PIN, signature and CSR, behind Crypt.
 */
public class CryptImpl {

	private static final String PRIVATE_KEY = "PRIVATE_KEY";

	private static byte[] sha256(String value) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String hashPin(Integer pin) {
		// The PIN is prefixed with "PIN" before hashing: 1234 hashes "PIN1234", and the 32-byte
		// digest encodes to 44 Base64 characters on one line.
		return Base64.encodeToString(sha256("PIN" + pin), Base64.NO_WRAP);
	}

	public static byte[] encryptionKey(String mobile, String pin) {
		// Both parts feed the 32-byte key, as in "+34600000004:1234", so another mobile or another
		// PIN gives another key.
		return sha256(mobile + ":" + pin);
	}

	public static void savePrivateKey(Context context, String privateKey, String pin, String mobile) {
		try {
			// commit writes synchronously, so the key is stored before the method returns.
			preferences(context).edit().putString(PRIVATE_KEY, Security.encrypt(privateKey, encryptionKey(mobile, pin))).commit();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void updatePrivateKey(Context context, String oldPin, String newPin, String mobile) {
		// Decrypts with the old PIN, then stores the result under the new one in the same
		// preference entry.
		savePrivateKey(context, getPrivateKey(context, oldPin, mobile), newPin, mobile);
	}

	public static String getPrivateKey(Context context, String pin, String mobile) {
		String stored = preferences(context).getString(PRIVATE_KEY, "");
		// Nothing stored and a failed decryption both give an empty string rather than an
		// exception.
		if (stored.equals("")) {
			return "";
		}
		try {
			return Security.decrypt(stored, encryptionKey(mobile, pin));
		} catch (Exception e) {
			return "";
		}
	}

	public static void invalidatePrivateKey(Context context) {
		preferences(context).edit().remove(PRIVATE_KEY).commit();
	}

	public static String sign(Context context, String data, String pin, String mobile) throws Exception {
		return Security.signStringWithPreferencesPrivateKey(context, data, pin, mobile);
	}

	public static Map.Entry<String, String> generateCertificateRequest(String cn, String givenName, String surname, String phone, String serialNumber) throws Exception {
		// The country in the request is always ES.
		return Security.generateCertificateRequest(cn, givenName, surname, phone, serialNumber, "ES");
	}
}
