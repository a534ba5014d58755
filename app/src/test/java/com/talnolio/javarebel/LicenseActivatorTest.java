package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.zeroturnaround.javarebel.Licensing;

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
  public void activationOfATokenThatIsNoLicenseFails() throws Exception {
    try {
      LicenseActivator.main(new String[] {"activate", "no-such-token"});
      fail("a token was activated");
    } catch (Licensing.ActivationException e) {
      assertEquals(7, e.getFaultCode());
    }
  }
}
