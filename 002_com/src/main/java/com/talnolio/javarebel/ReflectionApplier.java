package com.talnolio.javarebel;

import com.talnolio.jrebelbase.reflection.FieldAccessStrategy;

/**
 * Callback acting on object o through a field access strategy; may throw any exception.
 */
interface ReflectionApplier {
    void apply(final FieldAccessStrategy s, final Object o) throws Exception;
}
