package org.zeroturnaround.eclipse.jrebel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;

import hosts.EclipseHost;

public class AgentProviderTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /** The agent that the debugger integration starts with is the jar inside the embedder's bundle. */
  @Test
  public void agentIsTheJarInTheEmbedderBundle() throws Exception {
    File embedder = temp.newFolder("embedder");
    File resources = new File("../073_embedder/src/main/resources");
    new File(embedder, "META-INF").mkdirs();
    new File(embedder, "lib").mkdirs();
    Files.copy(new File(resources, "META-INF/MANIFEST.MF").toPath(), new File(embedder, "META-INF/MANIFEST.MF").toPath());
    Files.copy(new File(resources, "plugin.xml").toPath(), new File(embedder, "plugin.xml").toPath());
    File jar = new File(embedder, "lib/jrebel.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_TITLE, "jrebel");
    new JarOutputStream(new FileOutputStream(jar), manifest).close();

    String[] plugins = {"../074_remoting/src/main/resources", embedder.getPath()};
    Framework framework = EclipseHost.startFramework(plugins);
    try {
      EclipseHost.startRegistry(plugins);
      assertEquals(jar.getCanonicalFile(), JRebel.getConfigured().getJRebelJar().getFile().getCanonicalFile());
    } finally {
      EclipseHost.stopFramework(framework);
    }
  }
}
