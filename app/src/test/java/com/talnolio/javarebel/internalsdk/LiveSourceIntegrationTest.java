package com.talnolio.javarebel.internalsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnolio.javarebel.LiveWarDirSource;
import com.talnolio.javarebel.PathNormalizingSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiveSourceIntegrationTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void internalSdkLoadsItsImplementationAndServesALiveWar() throws Exception {
    Internal internal = InternalFactory.getInstance();
    assertTrue(internal instanceof InternalImpl);
    LiveSourceIntegration live = internal.getLiveSource();

    File war = tmp.newFolder("war");
    write(new File(war, "index.jsp"), "page");
    write(new File(war, "WEB-INF/classes/p/A.properties"), "classes");
    File jar = new File(tmp.getRoot(), "lib.jar");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("p/A.properties"));
      out.write("jar".getBytes("UTF-8"));
      out.putNextEntry(new ZipEntry("p/B.properties"));
      out.write("jar".getBytes("UTF-8"));
    }

    LiveWarSource source = live.newWarDirSource(war);
    source.setJars(Collections.singletonList(source.newJarSource(jar, tmp.newFolder("extracted"))));
    LiveWarDirSource web = (LiveWarDirSource) source;

    // WEB-INF/classes comes before the jars; the jar serves what the classes lack.
    assertEquals(new File(war, "WEB-INF/classes/p/A.properties").getCanonicalFile(), new File(web.getLocalResource("p/A.properties").toURL().toURI()));
    assertNotNull(web.getLocalResource("p/B.properties"));
    assertNull(web.getLocalResource("p/C.properties"));
    // Path lookups go to the WAR root; a normalizing wrapper resolves "..", and nothing above the root.
    PathNormalizingSource normalized = new PathNormalizingSource(web);
    assertNotNull(normalized.getVirtualResource("WEB-INF/../index.jsp"));
    assertNull(normalized.getVirtualResource("../war/index.jsp"));
  }

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes("UTF-8"));
  }
}
