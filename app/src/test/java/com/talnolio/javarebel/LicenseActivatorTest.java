package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LicenseActivatorTest {

  @Test
  public void printsUsageWithoutInput() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      LicenseActivator.main(new String[] {"activate"});
    } finally {
      System.setOut(out);
    }
    assertTrue(buffer.toString().startsWith("Usage: "));
  }

  @Test
  public void activationFailsClosedWithoutTheLicensingImplementation() throws Exception {
    try {
      LicenseActivator.main(new String[] {"activate", "no-such-token"});
      fail("a token was activated");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("Could not initialize Licensing"));
    }
  }
}
