/*
 * Builds KeyedCipher instances in encrypt or decrypt mode from a given key; createCipher pairs a
 * freshly generated key with an encryptor, and the caller can read that key back through getKey.
 */
package com.talnolio.javarebel;

import java.security.SecureRandom;

public class CipherFactory {

	public static Cipher createCipher() {
		byte[] key = generateKey();
		return createEncryptor(key);
	}

	public static Cipher createEncryptor(byte[] key) {
		return new KeyedCipher(key, true);
	}

	public static Cipher createDecryptor(byte[] key) {
		return new KeyedCipher(key, false);
	}

	public static byte[] generateKey() {
		SecureRandom random = new SecureRandom();
		// Requests a 192-bit key, using the SecureRandom above as the randomness source.
		KeyGenerationParameters keyGenerationParams = new KeyGenerationParameters(random, 192);
		DESedeKeyGenerator generator = new DESedeKeyGenerator();
		generator.init(keyGenerationParams);
		return generator.generateKey();
	}
}
