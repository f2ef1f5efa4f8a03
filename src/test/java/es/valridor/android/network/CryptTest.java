/*
 * Checks the private-key cycle that Crypt exposes: a generated CSR, a key stored under mobile and
 * PIN, signing, a PIN change and removal. The CSR's public key is the reference that every
 * signature is verified against. A passing check therefore shows that the stored key is the CSR's
 * pair, under whichever PIN is current.
 */
package es.valridor.android.network;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spongycastle.jce.PKCS10CertificationRequest;
import org.spongycastle.util.io.pem.PemReader;

@RunWith(RobolectricTestRunner.class)
public class CryptTest {

	private static final String MOBILE = "+34 600000001";

	/**
	 * Verifies with SHA1withRSA; the MIME decoder accepts Base64 that is broken into lines.
	 */
	private static boolean verifies(PublicKey key, String data, String signature) throws Exception {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(key);
		s.update(data.getBytes());
		return s.verify(Base64.getMimeDecoder().decode(signature));
	}

	@Test
	public void keyStoredUnderPinSignsForTheCsrAndFollowsAPinChange() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Map.Entry<String, String> csr = Crypt.generateCertificateRequest("Anna", "Anna", "Puig", MOBILE, "12345678Z");
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(
				new PemReader(new StringReader(csr.getValue())).readPemObject().getContent());
		// The CSR must carry a valid self-signature and have the serial number in its subject.
		assertTrue(request.verify());
		assertTrue(request.getCertificationRequestInfo().getSubject().toString().contains("12345678Z"));
		PublicKey publicKey = request.getPublicKey();

		Crypt.savePrivateKey(context, csr.getKey(), "1234", MOBILE);
		// Under 1234 the key signs for the CSR's public key; under 4321 it must raise
		// InvalidKeyException rather than give a wrong signature.
		assertTrue(verifies(publicKey, "ticket", Crypt.sign(context, "ticket", "1234", MOBILE)));
		try {
			Crypt.sign(context, "ticket", "4321", MOBILE);
			fail("a wrong PIN signed");
		} catch (InvalidKeyException expected) {
		}

		Crypt.updatePrivateKey(context, "1234", "4321", MOBILE);
		// After the PIN change, the new PIN opens the same key, since the signature still matches
		// the CSR's key.
		assertTrue(verifies(publicKey, "other", Crypt.sign(context, "other", "4321", MOBILE)));
		// Once the key is removed, signing must fail the same way a wrong PIN does.
		Crypt.invalidatePrivteKey(context);
		try {
			Crypt.sign(context, "other", "4321", MOBILE);
			fail("a removed key signed");
		} catch (InvalidKeyException expected) {
		}
		// Different PINs must give different hashN values.
		assertNotEquals(Crypt.hashN(1234), Crypt.hashN(4321));
	}
}
