/*
 * Pairs a cache key with the class bytes a cache lookup found for it.
 */
package com.talnolio.reload;

public class ClassBytes {

    private final CacheKey key;
    private final byte[] bytes;

    ClassBytes(CacheKey key, byte[] bytes) {
        this.key = key;
        this.bytes = bytes;
    }

    public CacheKey getKey() {
        return key;
    }

    public byte[] getBytes() {
        return bytes;
    }

}
