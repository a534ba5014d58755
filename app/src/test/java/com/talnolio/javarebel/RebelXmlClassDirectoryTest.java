package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ResourceSource;

public class RebelXmlClassDirectoryTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void rebelXmlMapsTheClassPathToTheDirectoryItNames() throws Exception {
    File classes = root.newFolder("out", "classes");
    new File(classes, "p").mkdir();
    Files.write(new File(classes, "p/A.class").toPath(), new byte[] {1, 2, 3});
    File app = root.newFolder("app");
    Files.write(new File(app, "rebel.xml").toPath(), ("<application><classpath><dir name=\"" + classes.getPath()
        + "\"/></classpath></application>").getBytes(StandardCharsets.UTF_8));

    ParsedConfig config = RebelXmlLoader.loadResourceConfig(SourceCache.getDirectory(app).getLocalResource("rebel.xml"));
    ResourceSource classPath = SourceConfiguration.forConfig(config.getRebelConfig()).getClassPathSource();

    assertArrayEquals(new byte[] {1, 2, 3}, classPath.getLocalResource("p/A.class").getBytes());
    assertNull(classPath.getLocalResource("p/B.class"));
    // the agent manages (instruments and watches) a class served from that directory
    assertTrue(new FileResourceFilter().matches(null, "p.A", classPath.getLocalResource("p/A.class")));
  }
}
