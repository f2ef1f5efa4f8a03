package es.valridor.android.network;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.jce.X509Principal;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemWriter;

/**
 * Static helpers for RSA keys, signatures, a PKCS#10 request, Base64 and AES-CBC string
 * encryption. generateCertificateRequest builds a 2048-bit key pair and returns the private key as
 * Base64 PKCS#8 paired with the PEM request in a MyEntry. LoadPrivateKey reverses
 * storePrivateKeyToString, and signStringWithPreferencesPrivateKey fetches the stored key through
 * Crypt, parses it that way and signs with signString. encrypt and decrypt must use the same key
 * bytes and the same fixed IV to round-trip.
 */
public class Security {
	/**
	 * Signs the platform-default bytes of the given string with SHA1withRSA and returns the
	 * signature Base64-encoded; a null key is rejected with InvalidKeyException before any
	 * Signature object is created.
	 */
	private static String signString(PrivateKey privateKey, String base64) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		if (privateKey==null) {
			throw new InvalidKeyException("Null private key");
		}
		
	    Signature signature = Signature.getInstance("SHA1withRSA");
	    signature.initSign(privateKey);
	    signature.update(base64.getBytes());	
	    return toBase64(signature.sign());
	}
	
    /**
     * Requests RSA from the provider named BC with a SHA1PRNG random source; the 2048 bit size
     * fixes the modulus and so a 256-byte signature.
     */
    static KeyPair generateKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "BC");
        kpg.initialize(2048, SecureRandom.getInstance("SHA1PRNG"));
        return kpg.generateKeyPair();
    }	
	
	/*
	 * Returns SimpleEntry<privateKeyInPEMEncoding, csrInPEMEncoding>
	 */
	@SuppressWarnings("unchecked")
	public static Map.Entry<String, String> generateCertificateRequest(String CN, String GIVENNAME, String SURNAME, String TELEPHONE_NUMBER, String SERIALNUMBER, String C) throws Exception {
	   	 // Registering the provider on each call is harmless, since addProvider returns -1 and
	   	 // changes nothing when one of that name is already installed.
	   	 java.security.Security.addProvider(new BouncyCastleProvider());

	     KeyPair  keys = Security.generateKeyPair();
	     // The private key leaves here as Base64 of its PKCS#8 bytes (see
	     // storePrivateKeyToString), with no PEM header, and is the first element of the returned
	     // entry.
	     String privateKey = Security.storePrivateKeyToString(keys.getPrivate());

	     // The Vector fixes the order of subject attributes (CN, GIVENNAME, SURNAME,
	     // TELEPHONE_NUMBER, SERIALNUMBER, C) and the Hashtable gives each one's value; Hashtable
	     // rejects null values, so any null argument throws NullPointerException here.
	     PKCS10CertificationRequest csr = new PKCS10CertificationRequest("SHA1WithRSA", 
	    		 new X509Name(new Vector() {
	    			 private static final long serialVersionUID = 1L;
				     {
				    	 add(X509Principal.CN);
				    	 add(X509Principal.GIVENNAME);
				    	 add(X509Principal.SURNAME);
				    	 add(X509Principal.TELEPHONE_NUMBER);
				    	 add(X509Principal.SERIALNUMBER);
				    	 add(X509Principal.C);}}, 
				    	 new Hashtable() {
			    			 private static final long serialVersionUID = 1L;
			    			 {
			    				 put(X509Principal.CN, CN);
			    				 put(X509Principal.GIVENNAME, GIVENNAME);
			    				 put(X509Principal.SURNAME, SURNAME);
			    				 put(X509Principal.TELEPHONE_NUMBER, TELEPHONE_NUMBER);
			    				 put(X509Principal.SERIALNUMBER, SERIALNUMBER);
			    				 put(X509Principal.C, C);		    				 
			    			 }
				    	 }), 
				    	 keys.getPublic(), 
				    	 null, 
				    	 keys.getPrivate());
	     
		// The DER-encoded request is wrapped with a CERTIFICATE REQUEST label so PemWriter emits
		// BEGIN/END lines around Base64 text.
		PemObject pemObj = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());

        StringWriter writer = new StringWriter();
        PemWriter pemWriter = new PemWriter(writer);
        pemWriter.writeObject(pemObj);
        // Closing the PemWriter flushes its buffered text into the StringWriter; reading writer
        // before this could miss the end of the PEM block.
        pemWriter.close();

        writer.close();
        // MyEntry is an inner, non-static class, so it needs an enclosing Security instance,
        // created here only for that purpose.
        return ((new Security()).new MyEntry<String,String>(privateKey, writer.toString()));	     
	}
	
	/**
	 * Base64.DEFAULT wraps lines at 76 characters and ends with a newline; the String uses the
	 * platform default charset.
	 */
	public static String toBase64(byte[] string) {
		return new String(toBase64Array(string));
	}
	
	public static byte[] toBase64Array(byte[] string) {
		return Base64.encode(string, Base64.DEFAULT);
	}
	
	public static byte[] toByteArray(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}
	
	public static String storePublicKeyToString(PublicKey key) throws IOException {
	    // X509EncodedKeySpec re-wraps the key's own encoding, so the stored bytes are its
	    // SubjectPublicKeyInfo; LoadPublicKey parses exactly this form.
	    X509EncodedKeySpec x509enc = new X509EncodedKeySpec(key.getEncoded());
	    		    		    
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    bos.write(x509enc.getEncoded());
	    bos.close();
	    return new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
	}
	
	public static String storePrivateKeyToString(PrivateKey key) throws IOException {
	    // Same pattern as the public key, with PKCS#8 bytes; LoadPrivateKey is its inverse.
	    PKCS8EncodedKeySpec pkcs8enc = new PKCS8EncodedKeySpec(key.getEncoded());
	    		    		    
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    bos.write(pkcs8enc.getEncoded());
	    bos.close();
	    return new String(Base64.encode(bos.toByteArray(), Base64.DEFAULT));
	}
	
	public static PublicKey LoadPublicKey(String storedPublicKey)
	    throws IOException, NoSuchAlgorithmException,
	    InvalidKeySpecException, NoSuchProviderException {
	    
	    // Accepts the newline-wrapped Base64 written by storePublicKeyToString, since
	    // Base64.decode skips line breaks.
	    X509EncodedKeySpec x509enc = new X509EncodedKeySpec(toByteArray(storedPublicKey));
	    
	    KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
	    PublicKey key = keyFactory.generatePublic(x509enc);

	    return key;	    
	}
	
	public static PrivateKey LoadPrivateKey(String storedPrivateKey)
		    throws IOException, NoSuchAlgorithmException,
		    InvalidKeySpecException, NoSuchProviderException {
		    
		    PKCS8EncodedKeySpec pkcs8enc = new PKCS8EncodedKeySpec(toByteArray(storedPrivateKey));
		    
		    KeyFactory keyFactory = KeyFactory.getInstance("RSA", "BC");
		    PrivateKey key = keyFactory.generatePrivate(pkcs8enc);

		    return key;	    
	}
	
	@SuppressWarnings("static-access")	
	static public String signStringWithPreferencesPrivateKey(Context context, String data, String pin, String baseEncryptKey) throws InvalidKeyException, SignatureException {
		
		// The pin and baseEncryptKey are passed straight through to Crypt, so a mismatch is
		// decided there.
		String privateKeyPEM = Crypt.getPrivateKey(context, pin, baseEncryptKey);
		
		// An empty key string is treated as no stored key and stops here with InvalidKeyException.
		if (privateKeyPEM.equals("")) {
			throw new InvalidKeyException("Private key not found -- empty");
		}
		
		PrivateKey pk = null;
		try {
			pk = LoadPrivateKey(privateKeyPEM);
		} catch (Exception e) {
			// Every parse failure (bad Base64, bad PKCS#8, missing provider) is rewrapped as
			// InvalidKeyException carrying the original message.
			throw new InvalidKeyException("Private key not found, catch exception : " + e);
		}
		
		String hash = "";
		try {
			hash = signString(pk, data);
		} catch (NoSuchAlgorithmException e) {
			// A missing SHA1withRSA algorithm is only logged, so the method then returns an empty
			// string and callers must treat "" as no signature; other signing errors still
			// propagate.
			Log.e("Security", "" + Security.class.getName() + " " + e.getMessage());
		}
		return hash;
	}
	
    public static String encrypt(String value, String key) throws Exception {
        // The key string becomes UTF-8 bytes, and AES accepts only 16, 24 or 32 of them; a
        // 16-character ASCII key gives AES-128, while a 20-byte one makes cipher.init throw.
        return Security.encrypt(value, key.getBytes("UTF-8"));
    }
	
    public static String decrypt(String value, String key) throws Exception {
        return Security.decrypt(value, key.getBytes("UTF-8"));
    }
    
	public static String encrypt(String value, byte[] key) throws Exception {
		
	    // CBC with PKCS5 padding always adds 1 to 16 bytes: a 5-byte value becomes one 16-byte
	    // block (24 Base64 characters plus newline), and a 16-byte value becomes 32 bytes.
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
	    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
	    // The IV is the same 16 UTF-8 bytes on every call, so equal key and plaintext always yield
	    // equal ciphertext, and decrypt must use this exact IV.
	    IvParameterSpec iv = new IvParameterSpec("CCCCCCCCCCCCCCCC".getBytes("UTF-8"));

	    cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
	    // The plaintext is encoded with the platform default charset, and decrypt decodes with it
	    // too, so non-ASCII text round-trips only where both run with the same default.
	    byte[] encrypted = cipher.doFinal((value).getBytes());
	    
	    return  Base64.encodeToString(encrypted,Base64.DEFAULT);
	}

	public static String decrypt(String value, byte[] key) throws Exception {
	    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
	    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
	    IvParameterSpec iv = new IvParameterSpec("CCCCCCCCCCCCCCCC".getBytes("UTF-8"));

	    cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
	    
	    byte[] encrypted = Base64.decode(value, Base64.DEFAULT);
	    
	    // A wrong key or altered ciphertext usually fails the padding check in doFinal and throws
	    // instead of returning text.
	    return new String(cipher.doFinal(encrypted));
	}   
	
	/**
	 * Map.Entry with a fixed key and a replaceable value; equals and hashCode are not overridden,
	 * so two entries compare by identity.
	 */
	public final class MyEntry<K, V> implements Map.Entry<K, V> {
	  private final K   key;
	  private       V   value;

	  public MyEntry(K key, V value) {
	    this.key   = key;
	    this.value = value;
	  }

	  public final K getKey() {
	    return key;
	  }

	  public final V getValue() {
	    return value;
	  }

	  /**
	   * Returns the previous value, as the Map.Entry contract requires.
	   */
	  public final V setValue(V value) {
		  V old = this.value;
	    this.value = value;
	    return old;
	  }
	}
}
