package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

public class TomcatDetectorTest {

  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private void jar(String version, String... path) throws Exception {
    File file = new File(home.getRoot(), String.join(File.separator, path));
    file.getParentFile().mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    new JarOutputStream(new FileOutputStream(file), manifest).close();
  }

  @Test
  public void readsTheVersionFromTheCatalinaManifest() throws Exception {
    jar("9.0.50", "lib", "catalina.jar");
    ServerInfo info = new TomcatDetector().resolve(home.getRoot());
    assertEquals(ServerEdition.TOMCAT, info.getDefinition());
    assertTrue(info.getOptions().isVersion(9, 0, 50));
  }

  @Test
  public void fallsBackToTheReleaseNotesOfAnOldLayout() throws Exception {
    home.newFolder("server", "lib");
    Files.write(new File(home.getRoot(), "RELEASE-NOTES").toPath(),
        "Apache Tomcat Version 5.5.23\n".getBytes(StandardCharsets.UTF_8));
    ServerInfo info = new TomcatDetector().resolve(home.getRoot());
    assertTrue(info.getOptions().isVersion(5, 5, 23));
  }

  @Test
  public void aTomEEInstallIsNoTomcat() throws Exception {
    jar("9.0.50", "lib", "catalina.jar");
    jar("8.0.6", "lib", "tomee-catalina-8.0.6.jar");
    assertNull(new TomcatDetector().resolve(home.getRoot()));
  }
}
