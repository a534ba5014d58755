package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licensing commands of Install, each run through Install.main in its own JVM (main ends in
 * System.exit), with a fresh home directory and no license.
 */
public class InstallCommandTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private String run(String... args) throws IOException, InterruptedException {
    String[] command = new String[args.length + 5];
    command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    command[1] = "-Duser.home=" + home.getRoot();
    command[2] = "-cp";
    command[3] = System.getProperty("java.class.path");
    command[4] = Install.class.getName();
    System.arraycopy(args, 0, command, 5, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, 0, process.waitFor());
    return output;
  }

  @Test
  public void reserveSeatEndsInTheLicenseMessage() throws Exception {
    assertTrue(run("-reserve-seat").contains("Error : UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND"));
  }

  @Test
  public void activateRejectsAKeyThatIsNoLicense() throws Exception {
    String output = run("-activate", "AAAA");
    assertTrue(output, output.contains("The license token had an incorrect format or the provided file did not exist."));
  }

  @Test
  public void activateWithoutDataPrintsItsUsage() throws Exception {
    assertTrue(run("-activate").contains("Usage: java -jar jrebel.jar -activate"));
  }
}
