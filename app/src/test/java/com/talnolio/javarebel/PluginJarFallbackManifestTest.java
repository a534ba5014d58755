package com.talnolio.javarebel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginJarFallbackManifestTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  /**
   * A plugin loader that reads its jar from the URL (no cached copy) must serve the manifest in
   * the scope that PluginManager.loadDependentPlugin enters, as the cached copy's source does.
   */
  @Test
  public void theUrlReadPluginJarServesItsManifestOnlyInThePluginLoadingScope() throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("JavaRebel-Plugin", "sample.Plugin");
    File jar = root.newFile("sample-plugin.jar");
    new JarOutputStream(new FileOutputStream(jar), manifest).close();

    JarResources source = new JarResources(jar.toURI().toURL());
    assertNull(source.getLocalResource("META-INF/MANIFEST.MF"));
    GuardFacade.enter();
    try {
      assertNotNull(source.getLocalResource("META-INF/MANIFEST.MF"));
    } finally {
      GuardFacade.exit();
    }
  }
}
