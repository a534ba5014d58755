package com.talnolio.licensing;

import com.talnolio.javarebel.KeyDecoder;
import com.talnolio.javarebel.PublicKeyInfo;

import java.io.IOException;

public class LicensePublicKeyTwo {
	// encoded public key
	private static final byte[] keyBytes = new byte[] {
	};

	/**
	 * Decodes on every call; the result must be a PublicKeyInfo or the cast fails.
	 */
	public static final PublicKeyInfo loadKeyTwo() throws IOException {
		return (PublicKeyInfo) KeyDecoder.decode(keyBytes);
	}
}
