package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;

public class EmbeddedPluginTest {

  /** The plugin packed into the test jar; preinit marks a system property. */
  public static class SamplePlugin implements Plugin {
    public void preinit() {
      System.setProperty("sample_embedded_plugin.started", "true");
    }
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
      return true;
    }
    public String getId() {
      return "sample_embedded_plugin";
    }
    public String getName() {
      return null;
    }
    public String getDescription() {
      return null;
    }
    public String getAuthor() {
      return null;
    }
    public String getWebsite() {
      return null;
    }
  }

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void aPluginJarEntryIsFoundByItsManifestAndStarted() throws Exception {
    String className = SamplePlugin.class.getName();
    String classFile = className.replace('.', '/') + ".class";
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("JavaRebel-Plugin", className);
    ByteArrayOutputStream pluginJar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(pluginJar, manifest);
        InputStream in = SamplePlugin.class.getClassLoader().getResourceAsStream(classFile)) {
      out.putNextEntry(new JarEntry(classFile));
      out.write(in.readAllBytes());
    }
    // The agent jar's layout: the plugin jar is an entry under plugins/. The name is new each run,
    // as the plugin loader reuses an earlier copy of the same entry.
    String entry = "plugins/sample-" + System.nanoTime() + ".jar";
    File agentJar = root.newFile("agent.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(agentJar))) {
      out.putNextEntry(new JarEntry(entry));
      out.write(pluginJar.toByteArray());
    }

    new DependentPluginTask("jar:" + agentJar.toURI() + "!/", entry).run();

    Plugin found = null;
    for (Plugin plugin : PluginManager.getPlugins()) {
      if (plugin.getClass().getName().equals(className)) {
        found = plugin;
      }
    }
    // Defined by the plugin's own loader from the jar entry, not taken from the test's class path.
    assertTrue(found.getClass() != SamplePlugin.class);
    // An embedded plugin is not forced: it starts only when its id is enabled.
    assertFalse(PluginManager.isPluginEnabled("sample_embedded_plugin"));
    System.setProperty("rebel.sample_embedded_plugin", "true");
    try {
      assertTrue(PluginManager.startPlugin(found.getClass().getClassLoader(), found.getClass(), false));
      assertEquals("true", System.getProperty("sample_embedded_plugin.started"));
    } finally {
      System.clearProperty("rebel.sample_embedded_plugin");
    }
  }
}
