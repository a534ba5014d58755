/*
 * Field callback that also receives an int index with each Field.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

interface IndexedFieldVisitor {
  void apply(Field f, int index) throws Exception;
}
