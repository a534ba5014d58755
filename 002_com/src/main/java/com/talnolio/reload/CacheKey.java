package com.talnolio.reload;

/**
 * Names one class-cache entry: the class name, the hash of the original class bytes and the
 * storage mode. Equal keys name the same cache file.
 */
public class CacheKey {

    final String name;
    final int version;
    final StorageMode mode;

    CacheKey(String name, int version, StorageMode mode) {
        this.name = name;
        this.version = version;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + version * 17 + (mode == null ? 0 : mode.hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheKey)) {
            return false;
        }
        CacheKey other = (CacheKey) o;
        return version == other.version && mode == other.mode && name.equals(other.name);
    }

}
