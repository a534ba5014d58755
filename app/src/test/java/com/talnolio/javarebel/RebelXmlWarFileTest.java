package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ResourceSource;

public class RebelXmlWarFileTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void aPackedWarNamedInRebelXmlServesItsClassesAndPagesAndFollowsItsUpdates() throws Exception {
    File war = new File(root.getRoot(), "shop.war");
    writeWar(war, "v1", 1000000000000L, true);
    File app = root.newFolder("app");
    Files.write(new File(app, "rebel.xml").toPath(), ("<application><war file=\"" + war.getPath() + "\"/></application>")
        .getBytes(StandardCharsets.UTF_8));

    ParsedConfig config = RebelXmlLoader.loadResourceConfig(SourceCache.getDirectory(app).getLocalResource("rebel.xml"));
    SourceConfiguration sources = SourceConfiguration.forConfig(config.getRebelConfig());
    ResourceSource classPath = sources.getClassPathSource();
    VirtualSource2 web = sources.getServletContextSource();

    assertArrayEquals("v1".getBytes(StandardCharsets.UTF_8), classPath.getLocalResource("p/A.class").getBytes());
    assertNotNull(web.getVirtualResource("index.jsp"));

    // A new WAR timestamp extracts again: entries with new times are rewritten, removed ones go.
    writeWar(war, "v2", 1000000010000L, false);
    war.setLastModified(war.lastModified() + 2000);
    assertArrayEquals("v2".getBytes(StandardCharsets.UTF_8), classPath.getLocalResource("p/A.class").getBytes());
    assertNull(web.getVirtualResource("index.jsp"));
  }

  private static void writeWar(File war, String classBytes, long entryTime, boolean withPage) throws Exception {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war))) {
      ZipEntry entry = new ZipEntry("WEB-INF/classes/p/A.class");
      entry.setTime(entryTime);
      out.putNextEntry(entry);
      out.write(classBytes.getBytes(StandardCharsets.UTF_8));
      if (withPage) {
        out.putNextEntry(new ZipEntry("index.jsp"));
        out.write("page".getBytes(StandardCharsets.UTF_8));
      }
    }
  }
}
