package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JavaTypeArrayTest {

  @Test
  public void objectTypeOfArrayInternalNameIsTheArrayType() {
    assertEquals("[Ljava/lang/String;", JavaType.getObjectType(JavaType.getInternalName(String[].class)).getDescriptor());
  }
}
