package com.talnolio.javarebel;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseSigner2 {

	private static final Logger log = LoggerFactory.getLogger("Licensing-myJRebel");
	static private final byte[] privateKeyBytes = {
			// PKCS#8-encoded RSA private key
	};

	public static final PrivateKey loadPrivateKey() {
		PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);

		PrivateKey key = null;
		try {
			KeyFactory pk = KeyFactory.getInstance("RSA", RebelEnvironment.securityProvider);
			key = pk.generatePrivate(encodedKeySpec);
		}
		catch (NoSuchAlgorithmException e) {
			log.error("RSA algorithm doesn't exist? What?", e);
		}
		catch (InvalidKeySpecException e) {
			log.error("License server private key seems to be corrupted!", e);
		}
		return key;
	}

	public static byte[] sign(byte[] data) {
		try {
			Signature sg = Signature.getInstance("SHA1withRSA", RebelEnvironment.securityProvider);
			sg.initSign(loadPrivateKey());
			sg.update(data);
			return sg.sign();
		}
		catch (GeneralSecurityException e) {
			log.error("Something went wrong with signing installation information!", e);
			throw new RuntimeException("Exception while generating signature for installation information!", e);
		}
	}
}
