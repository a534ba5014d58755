/*
 * Builds TripleDesCipher instances that always run in encrypt mode, either from key bytes the
 * caller supplies or from a fresh 192-bit DESede key made by Bouncy Castle's DESedeKeyGenerator
 * over a new SecureRandom.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.KeyGenerationParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.generators.DESedeKeyGenerator;

import java.security.SecureRandom;

public class CipherFactory {
	public static Cipher createRandomCipher () {
		return createCipher(generateKey());
	}
	
	public static Cipher createCipher (byte[] keyBytes) {
		return new TripleDesCipher (keyBytes, true);
	}
	
	public static byte[] generateKey () {
		SecureRandom keyRandom = new SecureRandom();
		// Strength 192 asks the generator for a three-key, 24-byte DESede key.
		KeyGenerationParameters genParam = new KeyGenerationParameters(keyRandom, 192);
		DESedeKeyGenerator keyGen = new DESedeKeyGenerator ();
		keyGen.init(genParam);
		return keyGen.generateKey();
	}
}
