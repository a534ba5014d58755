/*
 * Checks an RSA signature over license text against the key from LicenseKeyLoader.loadKey, the
 * default key, or a given key. The two key-loading variants return false when loading throws
 * IOException.
 */
package com.talnolio.javarebel;

import java.io.IOException;

import com.talnolio.licensing.LicenseKeyLoader;

public class LicenseVerifier {
	public static boolean verify(String content, byte[] licenseSignature) {
		try {
			LicenseKey key = LicenseKeyLoader.loadKey();
			return verifyWithKey(content, licenseSignature, key);
		} catch (IOException e) {
		}
		return false;
	}

	public static boolean verifyWithDefaultKey(String content,
			byte[] licenseSignature) {
		try {
			LicenseKey key = LicenseKeyLoader.loadDefaultKey();
			return verifyWithKey(content, licenseSignature, key);
		} catch (IOException e) {
		}
		return false;
	}

	public static boolean verifyWithKey(String content,
			byte[] licenseSignature, LicenseKey lic) {
		RsaSignatureVerifier verifier = new RsaSignatureVerifier(
				new RsaEngine());
		// false sets the verifier up for checking, not signing
		verifier.init(false, lic);
		// getBytes uses the platform default charset, so the text must encode to the same bytes
		// here as when it was signed; non-ASCII content can differ between platforms.
		verifier.update(content.getBytes(), 0, content.getBytes().length);
		return verifier.verify(licenseSignature);
	}
}
