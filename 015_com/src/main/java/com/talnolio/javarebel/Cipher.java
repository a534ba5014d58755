/*
 * Contract for a byte-array transform that also exposes the key it uses.
 */
package com.talnolio.javarebel;

public interface Cipher {
	public byte[] process(byte[] input) throws CipherException;

	public byte[] getKey();
}
