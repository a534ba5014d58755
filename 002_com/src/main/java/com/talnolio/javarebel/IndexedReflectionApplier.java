package com.talnolio.javarebel;

import com.talnolio.jrebelbase.reflection.FieldAccessStrategy;

/**
 * Same as ReflectionApplier, with an extra int index from the caller.
 */
interface IndexedReflectionApplier {
    void apply(final FieldAccessStrategy s, final Object o, final int idx) throws Exception;
}
