package com.talnolio.licensing;

import com.talnolio.javarebel.KeyDeserializer;
import com.talnolio.javarebel.LicenseKey;

import java.io.IOException;

public class LicenseKeyLoader {
	// encoded public keys (placeholders)
	private static final byte[] keyBytes = new byte[] {
	};

	private static final byte[] defaultKeyBytes = new byte[] {
	};

	/**
	 * Decodes on every call; the result must be a LicenseKey or the cast fails.
	 */
	public static final LicenseKey loadKey() throws IOException {
		return (LicenseKey) KeyDeserializer.deserialize(keyBytes);
	}

	public static final LicenseKey loadDefaultKey() throws IOException {
		return (LicenseKey) KeyDeserializer.deserialize(defaultKeyBytes);
	}
}
