package es.valridor.android.network;

import android.content.Context;

import es.valridor.lib.impl.a.a;

import java.util.Map;

public class Crypt {

	public static String hashN(Integer N) {
		return a.a(N);
	}
	
	public static void savePrivateKey(Context context, String name, String pemPrivateKey, String baseEncryptKey) {
		a.a(context, name, pemPrivateKey, baseEncryptKey);
	}
	
	public static void updatePrivateKey(Context context, String name, String pemPrivateKey, String baseEncryptKey) {
		a.b(context, name, pemPrivateKey, baseEncryptKey);
	}
	
	static String getPrivateKey(Context context, String name, String baseEncryptKey) {
		return a.a(context,name, baseEncryptKey);
	}
	
	public static void invalidatePrivteKey(Context context) {
		a.a(context);
	}
	
	public static String sign(Context context, String toSign, String name, String baseEncryptKey) throws Exception {
		return a.c(context, toSign, name, baseEncryptKey);
	}
	
	public static Map.Entry<String,String> generateCertificateRequest(String CN, String GIVENNAME, String SURNAME, String TELEPHONE_NUMBER, String SERIALNUMBER) throws Exception {
		return a.a(CN, GIVENNAME, SURNAME, TELEPHONE_NUMBER, SERIALNUMBER);
	}

    private static byte[] getEncryption256Key(String baseEncryptKey, String N) {
        return a.a(baseEncryptKey, N);
    }
}
