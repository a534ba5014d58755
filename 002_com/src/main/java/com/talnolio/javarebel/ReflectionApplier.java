/*
 * Callback that receives a field accessor and a target object; it may throw any exception.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.reflection.FieldAccess2;

interface ReflectionApplier {
    void apply(final FieldAccess2 s, final Object o) throws Exception;
}
