/*
 * Wraps a DESedeEngine in CipherBlockChaining inside a BufferedBlockCipher, fixed at construction
 * to encrypt or decrypt with the given key. process streams the input through the engine in small
 * chunks and collects the output.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class KeyedCipher implements Cipher {
	private final byte[] key;
	private final BufferedBlockCipher engine;

	public KeyedCipher(byte[] key, boolean encrypt) {
		this.key = key;
		this.engine = new BufferedBlockCipher(new CipherBlockChaining(new DESedeEngine()));
		engine.init(encrypt, new KeyParameter(key));
	}
	@Override
	public byte[] getKey() {
		return this.key;
	}

	@Override
	public byte[] process(byte[] inputBytes) throws CipherException {
		ByteArrayInputStream in = new ByteArrayInputStream(inputBytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[47];
		// Sized for a full chunk up front, then regrown inside the loop whenever getOutputSize
		// reports that a chunk needs more room.
		byte[] outBuf = new byte[engine.getOutputSize(buffer.length)];
		int read;
		// read returns -1 at end of input; an empty input skips the loop, and only doFinal
		// contributes output.
		while ((read = in.read(buffer, 0, buffer.length)) > 0) {
			int needed = engine.getOutputSize(read);
			if (outBuf.length < needed) {
				outBuf = new byte[needed];
			}
			int processed = engine.processBytes(buffer, 0, read, outBuf, 0);
			out.write(outBuf, 0, processed);
		}
		// Flushes whatever the buffered cipher still holds after the last chunk; output is written
		// only when doFinal reports bytes.
		int final_outBufLen = engine.doFinal(outBuf, 0);
		if (final_outBufLen > 0) {
			out.write(outBuf, 0, final_outBufLen);
		}
		return out.toByteArray();
	}
}
