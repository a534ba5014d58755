package com.talnolio.javarebel;

import java.security.SecureRandom;

/**
 * The source of randomness is given once in init. processBlock then handles one block from an
 * offset, and doFinal handles the last one.
 */
public interface RandomizedCipher
{

    /**
     * initialise the cipher.
     *
     * @param random the source of randomness for the cipher.
     * @exception IllegalArgumentException if the argument is inappropriate.
     */
    void init(SecureRandom random)
        throws IllegalArgumentException;

    /**
     * process a block.
     *
     * @param in the input buffer.
     * @param inOff offset into the in array the data starts at.
     * @return the number of bytes processed and produced.
     */
    int processBlock(byte[] in, int inOff);

    /**
     * process the last block.
     *
     * @param in the input buffer.
     * @exception CipherException if the final block cannot be processed.
     * @return the number of bytes processed and produced.
     */
    int doFinal(byte[] in)
        throws CipherException;
}
