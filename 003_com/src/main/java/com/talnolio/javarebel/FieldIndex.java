package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Map;

class FieldIndex {

  private Map fields;

  public FieldIndex(Map fields) {
    this.fields = fields;
  }

  public Field getField(String name) {
    return (Field) fields.get(name);
  }

}
