/*
 * Keyed byte-array transform whose key can be read back; TripleDesCipher implements it.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.CryptoException;

public interface Cipher {
	byte[] getKey ();
	
	byte[] transform(byte[] val) throws CryptoException;
}
