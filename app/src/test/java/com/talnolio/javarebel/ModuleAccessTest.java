package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModuleAccessTest {

  @Test
  public void jdkClassIsReportedInJavaBase() {
    assertEquals("java.base", ModuleAccess.getModuleNameForClass(java.util.ArrayList.class));
  }
}
