/*
 * Identifies a cached directory by its File and its case mode, so one directory can have a
 * case-sensitive and a case-insensitive DirectoryCache at the same time.
 */
package com.talnolio.javarebel;

import java.io.File;

/**
 * Cache directory key.
 */
class CacheKey {
    private File file;
    private boolean caseSensitive;

    CacheKey(File file, boolean caseSensitive) {
        this.file = file;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public int hashCode() {
        // Different multipliers spread the two case modes of one file apart.
        return (file.hashCode() * (caseSensitive ? 7 : 13));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj == null || !getClass().equals(obj.getClass())) {
            return false;
        } else {
            final CacheKey key = (CacheKey) obj;
            return this.file.equals(key.file) && (this.caseSensitive == key.caseSensitive);
        }
    }
}
