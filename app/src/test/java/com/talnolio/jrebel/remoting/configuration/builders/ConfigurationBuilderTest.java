package com.talnolio.jrebel.remoting.configuration.builders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.Link;
import com.talnolio.jrebel.remoting.io.FileSource;

public class ConfigurationBuilderTest {

  @Rule
  public TemporaryFolder workspace = new TemporaryFolder();

  private Configuration build(String remote, String rebel) throws Exception {
    File root = workspace.getRoot();
    File remoteXml = File.createTempFile("rebel-remote", ".xml", root);
    File rebelXml = File.createTempFile("rebel", ".xml", root);
    Files.write(remoteXml.toPath(), remote.getBytes(StandardCharsets.UTF_8));
    Files.write(rebelXml.toPath(), rebel.getBytes(StandardCharsets.UTF_8));
    return new ConfigurationBuilder(new FileSource(root, rebelXml), new FileSource(root, remoteXml), root, root).build();
  }

  @Test
  public void readsTheIdTheFoldersAndTheWebTargets() throws Exception {
    File classes = workspace.newFolder("app", "target", "classes");
    File web = workspace.newFolder("app", "web");
    Configuration config = build("<rebel-remote><id>app.one</id></rebel-remote>",
        "<application><classpath>"
            + "<dir name='${rebel.workspace.path}/app/target/classes'><exclude name='**/*Test.class'/></dir>"
            + "<dir name='${rebel.workspace.path}/app/target/classes'/>"
            + "</classpath><web><link target=' /static/ '><dir name='" + web.getPath() + "'/></link></web></application>");
    assertEquals("app.one", config.getRemoteId());
    assertEquals(1, config.getClassPaths().size());
    Dir dir = config.getClassPaths().get(0);
    assertEquals(classes.getCanonicalFile(), dir.file);
    assertTrue(dir.filter.matches("com/acme/Main.class"));
    assertFalse(dir.filter.matches("com/acme/MainTest.class"));
    Link link = config.getWebPaths().get(0);
    assertEquals("static", link.target);
    assertEquals(web.getCanonicalFile(), link.dirs.get(0).file);
  }

  @Test
  public void whatRemotingCannotServeFailsTheBuild() throws Exception {
    String[][] cases = {
        {"<rebel-remote/>", "<application/>"},
        {"<rebel-remote><id>x</id></rebel-remote>", "<application><classpath><jar name='/a.jar'/></classpath></application>"},
        {"<rebel-remote><id>x</id></rebel-remote>", "<application><war dir='/a'/></application>"},
        {"<rebel-remote><id>x</id></rebel-remote>", "<application><classpath><dir name='${}/a'/></classpath></application>"},
        {"<rebel-remote><id>x</id></rebel-remote>", "<project/>"}};
    for (String[] c : cases) {
      try {
        build(c[0], c[1]);
        fail("built from " + c[1]);
      } catch (ConfigurationError expected) {
      }
    }
  }
}
