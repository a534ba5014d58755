package com.talnolio.licensing;

import com.talnolio.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

public class LicenseKey {
	// DER-encoded RSA public key (placeholder)
	private static final byte[] keyBytes = new byte[] {
	};

	/**
	 * Decodes on every call. Bytes that hold no RSA public key make this throw, and the signature
	 * check then fails.
	 */
	public static final RSAKeyParameters getPublicKey() throws IOException {
		return (RSAKeyParameters) PublicKeyFactory.createKey(keyBytes);
	}
}
