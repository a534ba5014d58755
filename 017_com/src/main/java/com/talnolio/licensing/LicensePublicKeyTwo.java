package com.talnolio.licensing;

import com.talnolio.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

public class LicensePublicKeyTwo {
	// encoded public key
	private static final byte[] keyBytes = new byte[] {
	};

	/**
	 * Decodes on every call; the result must be an RSAKeyParameters or the cast fails.
	 */
	public static final RSAKeyParameters loadKeyTwo() throws IOException {
		return (RSAKeyParameters) PublicKeyFactory.createKey(keyBytes);
	}
}
