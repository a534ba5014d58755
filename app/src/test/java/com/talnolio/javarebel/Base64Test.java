package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class Base64Test {

  @Test
  public void bytesOutsideAsciiAreStrippedLikeOtherInvalidInput() {
    assertArrayEquals(new byte[] {'A'}, Base64.decode(new byte[] {'Q', (byte) 0xC3, 'Q', '=', '='}));
  }
}
