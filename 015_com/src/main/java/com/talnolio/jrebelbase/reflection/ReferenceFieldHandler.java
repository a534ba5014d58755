/*
 * Handles reference fields by inheriting every base method, so each typed get or box throws.
 */
package com.talnolio.jrebelbase.reflection;

import java.lang.reflect.Field;

class ReferenceFieldHandler extends FieldTypeHandler<Void> {
  ReferenceFieldHandler(Field field) {
    super(field);
  }
}
