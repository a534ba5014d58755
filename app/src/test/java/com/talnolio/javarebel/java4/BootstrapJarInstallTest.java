package com.talnolio.javarebel.java4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * java4 Install through its main, in its own JVM (the licensing commands it hands on end in
 * System.exit), with a fresh home directory and the bootstrap JAR named by rebel.bootstrap. Install
 * comes first from a jar whose manifest carries the version, as in the built agent jar.
 */
public class BootstrapJarInstallTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  private String run(File bootstrap, String... args) throws Exception {
    String[] command = new String[args.length + 7];
    command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
    command[1] = "--add-opens=java.base/java.lang=ALL-UNNAMED";
    command[2] = "-Duser.home=" + dir.getRoot();
    command[3] = "-Drebel.bootstrap=" + bootstrap;
    command[4] = "-cp";
    command[5] = installJar() + File.pathSeparator + System.getProperty("java.class.path");
    command[6] = Install.class.getName();
    System.arraycopy(args, 0, command, 7, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, 0, process.waitFor());
    return output;
  }

  private File installJar() throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, "1.0-test");
    File jar = new File(dir.newFolder(), "agent.jar");
    String entry = Install.class.getName().replace('.', '/') + ".class";
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
         InputStream in = Install.class.getClassLoader().getResourceAsStream(entry)) {
      out.putNextEntry(new JarEntry(entry));
      out.write(in.readAllBytes());
    }
    return jar;
  }

  @Test
  public void writesTheProcessedBootClassesAndThisJavaVersion() throws Exception {
    File bootstrap = new File(dir.getRoot(), "out/jrebel-bootstrap.jar");
    String output = run(bootstrap);
    assertTrue(output, output.contains("Generated boostrap JAR for Java version '" + System.getProperty("java.runtime.version") + "'"));
    try (JarFile jar = new JarFile(bootstrap)) {
      assertNotNull(jar.getEntry("java/io/PrintStream.class"));
      Properties properties = new Properties();
      properties.load(jar.getInputStream(jar.getEntry("jrebel-bootstrap.properties")));
      assertEquals(System.getProperty("java.runtime.version"), properties.getProperty("java.runtime.version"));
      assertEquals("1.0-test", properties.getProperty("rebel.version"));
    }
  }

  @Test
  public void aLicensingCommandEndsTheRunWithoutAJar() throws Exception {
    File bootstrap = new File(dir.getRoot(), "jrebel-bootstrap.jar");
    assertTrue(run(bootstrap, "-reserve-seat").contains("Error : UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND"));
    assertFalse(bootstrap.exists());
  }
}
