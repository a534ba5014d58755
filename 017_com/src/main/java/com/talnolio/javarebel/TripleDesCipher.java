/*
 * Runs Triple DES in CBC mode with block padding through Bouncy Castle's
 * PaddedBufferedBlockCipher, in the direction chosen at construction. transform streams the input
 * through the cipher in 47-byte chunks and finishes with doFinal, collecting all output in memory.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.CryptoException;
import com.talnolio.bundled.org.bouncycastle.crypto.engines.DESedeEngine;
import com.talnolio.bundled.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.talnolio.bundled.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.talnolio.bundled.org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class TripleDesCipher implements Cipher {
	private final byte[] key;

	private final PaddedBufferedBlockCipher cipher;
	
	public TripleDesCipher (byte[] keyBytes, boolean encrypt) {
		// Keeps the caller's array itself, and getKey returns that same array.
		key = keyBytes;
		cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new DESedeEngine()));
		cipher.init(encrypt, new KeyParameter(keyBytes));
	}
	
	public byte[] getKey() {
		return key;
	}

	public byte[] transform(byte[] val) throws CryptoException {
		ByteArrayInputStream inputStream = new ByteArrayInputStream (val);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		
		int blockSize = 47;
		int readBytes = 0;
		int outputBlockSize = cipher.getOutputSize(blockSize);

		byte[] inputBuffer = new byte[blockSize];
		byte[] outputBuffer = new byte[outputBlockSize];
		
		while ((readBytes = inputStream.read(inputBuffer, 0, blockSize)) > 0) {
			int outCount = cipher.processBytes(inputBuffer, 0, readBytes, outputBuffer, 0);
			outputStream.write(outputBuffer, 0, outCount);
		}
		
		// Emits the last block with padding added or removed, and also resets the cipher, so the
		// next transform call starts fresh; encrypting 100 bytes yields 104, and empty input
		// yields one 8-byte block.
		int finalCount = cipher.doFinal(outputBuffer, 0);
		if (finalCount > 0) {
			outputStream.write(outputBuffer, 0, finalCount);
		}
		
		return outputStream.toByteArray();
	}
	
}
