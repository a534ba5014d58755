package com.talnolio.jrebel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import hosts.JDeveloperHost;

public class RebelAddinTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /** A Java process that the IDE starts gets the add-in's agent, until the toolbar entry turns reloading off. */
  @Test
  public void toolbarEntryTurnsTheAgentOptionsOff() throws Exception {
    File jar = new File(temp.newFolder("jdev", "extensions", "jr-ide-jdeveloper", "jrebel"), "jrebel.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_TITLE, "jrebel");
    new JarOutputStream(new FileOutputStream(jar), manifest).close();
    File out = temp.newFile("host.out");
    // the add-in's balloons need a display, as in the IDE
    new ProcessBuilder("xvfb-run", "-a", new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + temp.getRoot(),
        "-Doracle.home=" + temp.getRoot(), "-cp", System.getProperty("java.class.path"), JDeveloperHost.class.getName())
        .redirectErrorStream(true).redirectOutput(out).start().waitFor();
    String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    assertTrue(output, output.contains("options for Hello: -javaagent:" + jar.getPath() + " "));
    assertTrue(output, output.contains("reloading enabled: false") && output.contains("options for Hello:" + System.lineSeparator()));
  }
}
