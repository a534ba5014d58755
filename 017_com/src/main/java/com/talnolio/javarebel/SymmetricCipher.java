/*
 * AES in CBC mode with block padding from Bouncy Castle, keyed by a byte array copied at
 * construction. encrypt draws a fresh 16-byte IV on each call and puts it in front of the
 * ciphertext. decrypt splits that IV off again, so both ends must use this same layout. The static
 * generators give 32-byte keys and 16-byte IVs from one shared SecureRandom.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.CryptoException;
import com.talnolio.bundled.org.bouncycastle.crypto.engines.AESEngine;
import com.talnolio.bundled.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.talnolio.bundled.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.talnolio.bundled.org.bouncycastle.crypto.params.KeyParameter;
import com.talnolio.bundled.org.bouncycastle.crypto.params.ParametersWithIV;

import java.security.SecureRandom;

public class SymmetricCipher {
	private static final SecureRandom random;

	static {
		SecureRandom random0 = null;
		try {
			random0 = SecureRandom.getInstance("SHA1PRNG");
		} catch (Exception e) {

		}
		random = random0;
	}

	public static byte[] generateKey() {
		// 32 bytes makes an AES-256 key.
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return bytes;
	}

	public static byte[] generateIv() {
		// 16 bytes matches the AES block size, which is the IV length CBC needs.
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return bytes;
	}

	private final byte[] key;

	public SymmetricCipher(byte[] key) {
		// Copying means later changes to the caller's array do not alter this cipher's key.
		this.key = new byte[key.length];
		System.arraycopy(key, 0, this.key, 0, key.length);
	}

	/**
	 * Encrypts using generated IV and returns encrypted data with IV prepended.
	 */
	public byte[] encrypt(byte[] data) {
		try {
			byte[] iv = generateIv();
			ParametersWithIV ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);

			PaddedBufferedBlockCipher inCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
			inCipher.init(true, ivAndKey);

			byte[] result = process(inCipher, data);
			// The result is IV then ciphertext; for example, 20 data bytes pad to 32 ciphertext
			// bytes, giving 48 bytes in all.
			byte[] resultWithIv = new byte[result.length + 16];
			System.arraycopy(iv, 0, resultWithIv, 0, 16);
			System.arraycopy(result, 0, resultWithIv, 16, result.length);
			return resultWithIv;
		} catch (CryptoException e) {
			throw new RuntimeException(e);
		}
	}

	public byte[] decrypt(byte[] resultWithIv) {
		try {
			byte[] iv = new byte[16];
			// Input must be at least the 16 IV bytes; a shorter array gives a negative length
			// here.
			byte[] data = new byte[resultWithIv.length - 16];
			System.arraycopy(resultWithIv, 0, iv, 0, iv.length);
			System.arraycopy(resultWithIv, 16, data, 0, data.length);
			ParametersWithIV ivAndKey = new ParametersWithIV(new KeyParameter(key), iv);

			PaddedBufferedBlockCipher outCipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
			outCipher.init(false, ivAndKey);
			// A wrong key or corrupted data usually fails the padding check in doFinal, and that
			// CryptoException comes back wrapped in a RuntimeException.
			return process(outCipher, data);
		} catch (CryptoException e) {
			throw new RuntimeException(e);
		}
	}

	private byte[] process(PaddedBufferedBlockCipher cipher, byte[] data) throws CryptoException {
		// getOutputSize is an upper bound; on decrypt, doFinal strips the padding, so the copy is
		// trimmed to outcnt. For example, 32 ciphertext bytes of a 20-byte message give a 32-byte
		// buffer and outcnt 20.
		byte[] result = new byte[cipher.getOutputSize(data.length)];
		int outcnt = cipher.processBytes(data, 0, data.length, result, 0);
		outcnt += cipher.doFinal(result, outcnt);

		byte[] out = new byte[outcnt];
		System.arraycopy(result, 0, out, 0, out.length);
		return out;
	}

}
