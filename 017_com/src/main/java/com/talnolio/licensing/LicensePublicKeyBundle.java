package com.talnolio.licensing;

import com.talnolio.javarebel.KeyDecoder;
import com.talnolio.javarebel.PublicKeyInfo;

import java.io.IOException;

public class LicensePublicKeyBundle {
	// encoded public keys
	private static final byte[] keyOne = new byte[] {
	};

	private static final byte[] keyTwo = new byte[] {
	};

	public static final PublicKeyInfo loadKeyOne() throws IOException {
		return (PublicKeyInfo) KeyDecoder.decode(keyOne);
	}
	
	/**
	 * Returns the array itself, so a caller's changes are seen by later callers.
	 */
	public static final byte[] getKeyTwoBytes() {
		return keyTwo;
	}
	
	public static final byte[] getKeyThreeBytes() {
		return keyThree;
	}

	public static final PublicKeyInfo loadKeyFour() throws IOException {
		return (PublicKeyInfo) KeyDecoder.decode(keyFour);
	}
	
	/**
	 * Declared after the methods, yet set during class initialization, before any method can read
	 * it.
	 */
	private static final byte[] keyThree = new byte[] {
	};

	private static final byte[] keyFour = new byte[] {
	};
}
