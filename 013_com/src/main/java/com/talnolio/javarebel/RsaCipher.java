/*
 * Adapts RsaEngine to StreamTransformer. init creates the engine once and re-initialises it on
 * every call, and transform splits the input range into blocks, encrypts them with encryptBlocks
 * and joins the output.
 */
package com.talnolio.javarebel;

/**
 * RSA cipher built on the block engine.
 */
public class RsaCipher implements StreamTransformer {
	private RsaEngine engine;

	public void init(boolean forEncryption, KeyParameters params) {
		if (engine == null) {
			engine = new RsaEngine();
		}

		engine.init(forEncryption, params);
	}

	public int getBufferSize() {
		return engine.getBufferSize();
	}

	public int getTotalSize() {
		return engine.getTotalSize();
	}

	public byte[] transform(byte[] in, int inFrom, int inLen) {
		if (engine == null) {
			throw new IllegalStateException(
				"RSA engine not initialised");
		}

		return engine.joinBlocks(engine.encryptBlocks(engine.splitBlocks(in,
				inFrom, inLen)));
	}
}
