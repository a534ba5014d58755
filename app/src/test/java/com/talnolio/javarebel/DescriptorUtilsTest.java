package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DescriptorUtilsTest {

  @Test
  public void prependParameterPutsNewParameterFirst() {
    assertEquals("(La/B;IJ)V", DescriptorUtils.prependParameter(JavaType.getObjectType("a/B"), "(IJ)V"));
  }
}
