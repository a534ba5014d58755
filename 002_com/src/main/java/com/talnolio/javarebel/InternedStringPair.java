package com.talnolio.javarebel;

/**
 * Pair of interned {@link String}'s.
 */
class InternedStringPair {

    /**
     * {@link String} interned.
     */
    public final String first;

    /**
     * {@link String} interned.
     */
    public final String second;

    /**
     * Precalculated hash code.
     */
    public final int hash;

    /**
     * Creates a new, immutable instance of {@link InternedStringPair}.
     *
     * @param key {@link String} key, can be {@code null}
     * @param value {@link String} value, can be {@code null}
     */
    public InternedStringPair(String key, String value) {
        // Both values are interned so equals can compare by identity. A null argument stays null,
        // so either field may be null.
        first = StringCache.intern(key);
        second = StringCache.intern(value);

        // Computed once because the fields are final. A null part adds 0, so (null, null) hashes
        // to 0.
        int hash = 0;
        if (first != null)
            hash = 31 * first.hashCode();
        if (second != null)
            hash += second.hashCode();
        this.hash = hash;
    }

    /**
     * @return combined string key
     */
    public String combined() {
        // String concatenation renders a null part as "null", so the pair (null, "b") gives
        // "nullb".
        return getFirst() + getSecond();
    }

    /**
     * @return {@link String} interned.
     */
    public String getFirst() {
        return first;
    }

    /**
     * @return {@link String} interned.
     */
    public String getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final InternedStringPair pair = (InternedStringPair) o;

        // both values are interned, so identity comparison is enough
        return (first == pair.first) && (second == pair.second);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
