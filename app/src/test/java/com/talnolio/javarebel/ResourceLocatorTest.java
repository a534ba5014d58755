package com.talnolio.javarebel;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ResourceLocatorTest {

  @Test
  public void findsClassBytesInAnotherModule() {
    assertNotNull(ResourceLocator.getClassBytes(java.sql.Connection.class));
  }
}
