/*
 * Holds encoded public keys as static byte arrays; two accessors decode their key into RSA key
 * parameters on each call, the other two return the raw array.
 */
package com.talnolio.licensing;

import com.talnolio.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.IOException;

public class LicensePublicKeyBundle {
	// encoded public keys
	private static final byte[] keyOne = new byte[] {
	};

	private static final byte[] keyTwo = new byte[] {
	};

	/**
	 * PublicKeyFactory parses the encoded key; a key that is not RSA makes the cast throw
	 * ClassCastException.
	 */
	public static final RSAKeyParameters loadKeyOne() throws IOException {
		return (RSAKeyParameters) PublicKeyFactory.createKey(keyOne);
	}
	
	public static final byte[] getKeyTwoBytes() {
		// Returns the field itself, not a copy.
		return keyTwo;
	}
	
	public static final byte[] getKeyThreeBytes() {
		return keyThree;
	}

	public static final RSAKeyParameters loadKeyFour() throws IOException {
		return (RSAKeyParameters) PublicKeyFactory.createKey(keyFour);
	}
	
	private static final byte[] keyThree = new byte[] {
	};

	private static final byte[] keyFour = new byte[] {
	};
}
