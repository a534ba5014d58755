/*
 * Turns cache keys into the names the file store uses and back again, joining class name, version
 * and scope suffix with "+".
 */
package com.talnolio.reload;

import com.talnolio.javarebel.KeyCodec;

class CacheKeySerializer implements KeyCodec<CacheKey> {

    private static final String SEPARATOR = "+";

    @Override
    public CacheKey decode(String name) {
        // Splits on the last two separators, so "a/B+42+.u" gives class "a/B", version 42 and
        // UPDATABLE, even when the class name itself holds "+".
        int suffixIndex = name.lastIndexOf(SEPARATOR);
        CacheScope scope = CacheScope.fromSuffix(name.substring(suffixIndex + 1));
        int lastIndex = suffixIndex;
        int firstIndex = name.lastIndexOf(SEPARATOR, lastIndex - 1);
        int version = Integer.parseInt(name.substring(firstIndex + 1, lastIndex));
        String className = name.substring(0, firstIndex);
        return new CacheKey(className, version, scope);
    }

    @Override
    public String encode(CacheKey key) {
        return key.name + SEPARATOR + key.version + SEPARATOR + key.scope.suffix;
    }

}
