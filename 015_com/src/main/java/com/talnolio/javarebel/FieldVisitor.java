/*
 * Callback run on one reflected Field; it may throw any exception.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

interface FieldVisitor {
  void apply(Field f) throws Exception;
}
