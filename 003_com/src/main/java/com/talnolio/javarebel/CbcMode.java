package com.talnolio.javarebel;

/**
 * implements Cipher-Block-Chaining (CBC) mode on top of a simple cipher.
 */
public class CbcMode implements CipherEngine {
	/**
	 * iv keeps the initial vector so reset can restore it. cbcV holds the chaining value that is
	 * XORed next. nextIv is a spare buffer that is swapped with cbcV during decryption.
	 */
	private byte[] iv;
	private byte[] cbcV;
	private byte[] nextIv;

	private int blockSize;

	private CipherEngine cipher = null;

	/**
	 * Get an initialised cipher object, and wrap around it to create a CBC based
	 * one.
	 */
	public CbcMode(CipherEngine cipher) {
		this.cipher = cipher;
		// All three buffers take the wrapped cipher's block size, which init requires the IV
		// length to match.
		this.blockSize = cipher.getOutputSize();
		this.iv = new byte[blockSize];
		this.cbcV = new byte[blockSize];
		this.nextIv = new byte[blockSize];
	}

	private boolean encrypting;

	public void init(boolean encrypting, RandomDelegate params)
			throws IllegalArgumentException {
		this.encrypting = encrypting;

		if (params instanceof ParametersWithIV) {
			ParametersWithIV ivParam = (ParametersWithIV) params;
			byte[] iv = ivParam.getIV();

			if (iv.length != blockSize)
				throw new IllegalArgumentException(
						"initialisation vector must be the same length as block size");

			// The IV is copied, so later changes to the caller's array do not affect this cipher.
			System.arraycopy(iv, 0, this.iv, 0, iv.length);

			reset();

			cipher.init(encrypting, ivParam.getParameters());
		} else {
			// Without an IV parameter, the IV last set is reused; on first use it is all zeros.
			reset();

			cipher.init(encrypting, params);
		}
	}

	/**
	 * return the block size of the wrapped cipher.
	 */
	public int getOutputSize() {
		return cipher.getOutputSize();
	}

	/**
	 * process one block, encrypting or decrypting depending on the last init.
	 */
	public int processBytes(byte[] in, int inOff, byte[] out, int outOff)
			throws RebelException3, IllegalStateException {
		// Handles exactly one block per call and returns whatever length the wrapped cipher
		// returns.
		return (encrypting) ? encryptBlock(in, inOff, out, outOff)
				: decryptBlock(in, inOff, out, outOff);
	}

	/**
	 * reset the cipher. After resetting the cipher is in the same state as it
	 * was after the last init (if there was one).
	 */
	public void reset() {
		System.arraycopy(iv, 0, cbcV, 0, iv.length);

		cipher.reset();
	}

	/**
	 * Do the appropriate chaining step for CBC mode encryption.
	 */
	private int encryptBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws RebelException3, IllegalStateException {
		// Only the input length is checked here; the output buffer must already have room for one
		// block.
		if (inOff + blockSize > in.length) {
			throw new RebelException3("input buffer too short"); 
		}
		/*
		 * XOR the cbcV and the input, then encrypt the cbcV
		 */
		for (int i = 0; i < blockSize; i++) {
			// cbcV is overwritten in place with the plaintext XORed with the previous ciphertext.
			cbcV[i] = (byte) (cbcV[i] ^ in[inOff + i]);
		}

		int length = cipher.processBytes(cbcV, 0, out, outOff);

		/*
		 * copy ciphered data into the cbcV store - ready for the next call...
		 */
		System.arraycopy(out, outOff, cbcV, 0, cbcV.length);

		return length;
	}

	/**
	 * Do the appropriate chaining step for CBC mode decryption.
	 */
	private int decryptBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws RebelException3, IllegalStateException {
		if (inOff + blockSize > in.length) {
			throw new RebelException3("input buffer too short");
		}
		// The ciphertext is saved before processing because in and out may be the same buffer, and
		// decrypting in place would destroy it.
		System.arraycopy(in, inOff, nextIv, 0, blockSize);

		int length = cipher.processBytes(in, inOff, out, outOff);

		/*
		 * XOR the decrypted output with the cbcV
		 */
		for (int i = 0; i < blockSize; i++) {
			out[outOff + i] ^= cbcV[i];
		}

		byte[] tmp;

		// The buffers are swapped rather than copied: the saved ciphertext becomes the next
		// chaining value and the old buffer is reused.
		tmp = this.cbcV;
		this.cbcV = this.nextIv;
		this.nextIv = tmp;

		return length;
	}
}
