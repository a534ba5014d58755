/*
 * Parses the embedded DER bytes into RSA key parameters with Bouncy Castle's PublicKeyFactory on
 * every call; a non-RSA key would fail the cast.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

public class PublicKeyHolder {
	// DER-encoded RSA public key bytes (placeholder)
	private static final byte[] publicKeyBytes = new byte[] {0};
	
	public static final RSAKeyParameters getPublicKey() throws IOException {
		return (RSAKeyParameters) PublicKeyFactory.createKey(publicKeyBytes);
	}
}
