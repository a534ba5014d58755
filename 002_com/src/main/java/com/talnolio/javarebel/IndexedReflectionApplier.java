/*
 * Callback that receives a field accessor, a target object and an integer index.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.reflection.FieldAccess2;

interface IndexedReflectionApplier {
    void apply(final FieldAccess2 s, final Object o, final int idx) throws Exception;
}
