package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

/**
 * Reference fields (wrappers and arrays included): no primitive conversion is allowed, so the
 * rules of FieldValue apply unchanged.
 */
class ObjectFieldValue extends FieldValue<Object> {

  ObjectFieldValue(Field field) {
    super(field);
  }
}
