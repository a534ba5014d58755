/*
 * Keys compare by byte contents: equals uses Arrays.equals, and hashCode folds the content hash
 * from ArrayUtils2.hashBytes into one more step that multiplies by 31.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps a byte[] so that it can be compared for equality and hashCode.
 */
public class ByteArrayKey implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The array is stored without copying, so changing it after construction changes the key's
     * hash and equality.
     */
    private final byte[] bytes;

    public ByteArrayKey(byte[] bytes) {
        if (bytes == null) throw new IllegalArgumentException("bytes are required");
        this.bytes = bytes;
    }

    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: an empty array gives hashBytes 1, so the result is 31*1+1 = 32.
        result = prime * result + ArrayUtils2.hashBytes(bytes);
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ByteArrayKey other = (ByteArrayKey)obj;
        if (!Arrays.equals(bytes, other.bytes)) return false;
        return true;
    }
}
