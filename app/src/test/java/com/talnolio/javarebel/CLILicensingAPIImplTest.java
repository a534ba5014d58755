package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.ObjectInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;

/**
 * CLILicensingAPIImpl.main in its own JVM (it ends in System.exit) with a fresh home directory and
 * no license: it writes one serialized result to its standard output.
 */
public class CLILicensingAPIImplTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private Process start(String... args) throws Exception {
    String[] command = new String[args.length + 5];
    command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    command[1] = "-Duser.home=" + home.getRoot();
    command[2] = "-cp";
    command[3] = System.getProperty("java.class.path");
    command[4] = CLILicensingAPIImpl.class.getName();
    System.arraycopy(args, 0, command, 5, args.length);
    return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
  }

  @Test
  public void currentLicenseIsInvalidWithTheLicenseMessage() throws Exception {
    Process process = start("getCurrentLicense");
    SDKLicenseInfo info = (SDKLicenseInfo) new ObjectInputStream(process.getInputStream()).readObject();
    assertEquals(0, process.waitFor());
    assertFalse(info.isValid());
    assertEquals("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND", info.getErrorMessage().getText());
  }

  @Test
  public void aKeyThatIsNoLicenseEndsInFault7() throws Exception {
    Process process = start("activateFromKey", "AAAA");
    ActivationException e = (ActivationException) new ObjectInputStream(process.getInputStream()).readObject();
    assertEquals(2, process.waitFor());
    assertEquals(7, e.getFaultCode());
  }
}
