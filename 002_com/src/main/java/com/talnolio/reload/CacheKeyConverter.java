/*
 * Turns cache keys into file names of the form name+version+extension and parses them back by
 * splitting on the last two plus signs, so plus signs inside a class name survive.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.KeyConverter;

class CacheKeyConverter implements KeyConverter<CacheKey> {

    private final static String separator = "+";

    @Override
    public CacheKey parseKey(String name) {
        int extSepIndex = name.lastIndexOf(separator);
        final StorageMode mode = StorageMode.fromExtension(name.substring(extSepIndex + 1));
        // For "a.B+42+.s" the last "+" yields ".s", the one before it yields hash 42, and "a.B"
        // remains.
        int hashSepIndex = name.lastIndexOf(separator, extSepIndex - 1);
        int hash = Integer.parseInt(name.substring(hashSepIndex + 1, extSepIndex));
        String className = name.substring(0, hashSepIndex);
        return new CacheKey(className, hash, mode);
    }

    @Override
    public String formatKey(CacheKey key) {
        return key.name + separator + key.version + separator + key.mode.extension;
    }
}
