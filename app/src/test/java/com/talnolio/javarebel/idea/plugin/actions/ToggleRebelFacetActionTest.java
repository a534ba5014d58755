package com.talnolio.javarebel.idea.plugin.actions;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;

import com.intellij.standin.PluginHost;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Enabling the plug-in for a module through ToggleRebelFacetAction, run by the example IDE host
 * (in its own JVM) on a module folder: the module gets the plug-in's facet, and the rebel.xml
 * written to its source root names the module's compiler output.
 */
public class ToggleRebelFacetActionTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void enablingAddsTheFacetAndWritesRebelXml() throws Exception {
    File module = tmp.newFolder("module");
    File main = new File(tmp.newFolder("module", "src", "app"), "Main.java");
    Files.write(main.toPath(), "package app; class Main {}".getBytes(UTF_8));
    File log = tmp.newFile("host.log");
    Process host = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
        "-Duser.home=" + tmp.getRoot(), "-Didea.plugins.path=" + tmp.getRoot(), "-cp", System.getProperty("java.class.path"),
        PluginHost.class.getName(), tmp.newFolder("screens").getPath(), "JRebel.ToggleFacet", module.getPath())
        .redirectErrorStream(true).redirectOutput(log).start();
    assertTrue("host ended", host.waitFor(120, TimeUnit.SECONDS));

    String output = new String(Files.readAllBytes(log.toPath()), UTF_8);
    assertTrue(output, output.contains("facet added to module module: "));
    File rebelXml = new File(module, "src/rebel.xml");
    assertTrue(output, rebelXml.isFile());
    String text = new String(Files.readAllBytes(rebelXml.toPath()), UTF_8);
    assertTrue(text, text.contains("<dir name=\"" + new File(module, "build/classes").getPath() + "\">"));
  }
}
