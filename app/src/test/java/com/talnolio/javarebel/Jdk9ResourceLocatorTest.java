package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Jdk9ResourceLocatorTest {

  @Test
  public void findsBootClassResourceInItsModule() {
    assertEquals("jrt:/java.base/java/lang/Object.class",
        String.valueOf(Jdk9ResourceLocator.getResourceUrl("/java/lang/Object.class")));
  }
}
