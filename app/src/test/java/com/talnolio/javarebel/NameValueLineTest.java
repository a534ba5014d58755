package com.talnolio.javarebel;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NameValueLineTest {

  @Test
  public void flagPassedAsFalseIsKept() {
    assertFalse(new NameValueLine("a", "b", false).isFlagged());
  }
}
