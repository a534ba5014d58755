/*
 * Converts BigInteger values to big-endian byte arrays of an exact length derived from a field's
 * bit size.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Converts field elements and integers to fixed-length byte encodings.
 */
public class FieldEncodingHelper {
	
	public int getFieldByteLength(ECFieldElement fieldElement) {
		// Rounds bits up to whole bytes, for example (521 + 7) / 8 = 66 bytes for a 521-bit field.
		return (fieldElement.getFieldSize() + 7) / 8;
	}	
	
	public byte[] toFixedBytes(BigInteger bi, int length)
    {
        byte[] inputBytes = bi.toByteArray();
        
        // A longer array keeps its low-order bytes: for 255, toByteArray gives 00 FF because of
        // the sign byte, and length 1 yields FF.
        if (length < inputBytes.length)
        {
            byte[] tmp = new byte[length];
            
            System.arraycopy(inputBytes, inputBytes.length - tmp.length, tmp, 0, tmp.length);
            
            inputBytes = tmp;
        }
        else if (length > inputBytes.length)
        {
            // A shorter array is padded with leading zeros, which leaves the value unchanged.
            byte[] tmp = new byte[length];
            
            System.arraycopy(inputBytes, 0, tmp, tmp.length - inputBytes.length, inputBytes.length);
            
            inputBytes = tmp;
        }
        
        return inputBytes;
    }
	
}
