/*
 * Callback applied to a reflected field together with its integer index.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

interface IndexedFieldApplier {
    void apply(final Field field, final int idx) throws Exception;
}
