/*
 * Callback applied to one reflected field; it may throw any exception.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

interface FieldApplier {
    void apply(final Field field) throws Exception;
}
