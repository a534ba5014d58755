package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The sources that ApplicationRegistry.registerFromDir builds with SourceUtils.createSource.
 */
public class ApplicationSourcesTest {

  private static void zip(File file, String entry, String text) throws Exception {
    file.getParentFile().mkdirs();
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
    zip.putNextEntry(new ZipEntry(entry));
    zip.write(text.getBytes(StandardCharsets.UTF_8));
    zip.close();
  }

  private static File war(File dir) throws Exception {
    zip(new File(dir, "WEB-INF/lib/core-1.0.jar"), "liverebel.xml", new ParsedApplication("core", "1").toText());
    zip(new File(dir, "WEB-INF/lib/plain.jar"), "a.txt", "a");
    return dir;
  }

  @Test
  public void aWarIsCopiedWithItsLibraryJarsNamedAfterTheirIds() throws Exception {
    File war = war(Files.createTempDirectory("war").toFile());
    File work = new File(Files.createTempDirectory("work").toFile(), "work");

    Source source = SourceUtils.createSource(war, "WAR");
    source.packFrom(work);

    assertEquals(war.getPath(), source.getPath());
    assertTrue(new File(work, "WEB-INF/lib/core.jar").isFile());
    assertTrue(new File(work, "WEB-INF/lib/plain.jar").isFile());
    assertTrue(new File(war, "WEB-INF/lib/core-1.0.jar").isFile());
  }

  @Test
  public void anEarHasTheWebModuleOfItsApplicationXmlExplodedInPlace() throws Exception {
    File ear = Files.createTempDirectory("ear").toFile();
    File webWar = new File(Files.createTempDirectory("module").toFile(), "web.war");
    File exploded = war(Files.createTempDirectory("web").toFile());
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(webWar));
    zip.putNextEntry(new ZipEntry("WEB-INF/lib/core-1.0.jar"));
    zip.write(Files.readAllBytes(new File(exploded, "WEB-INF/lib/core-1.0.jar").toPath()));
    zip.close();
    Files.copy(webWar.toPath(), new File(ear, "web.war").toPath());
    new File(ear, "META-INF").mkdirs();
    Files.write(new File(ear, "META-INF/application.xml").toPath(), ("<application><module><web><web-uri>web.war</web-uri>"
        + "<context-root>/shop</context-root></web></module></application>").getBytes(StandardCharsets.UTF_8));
    File work = new File(Files.createTempDirectory("work").toFile(), "work");

    SourceUtils.createSource(ear, "EAR").packFrom(work);

    assertTrue(new File(work, "web.war").isDirectory());
    assertTrue(new File(work, "web.war/WEB-INF/lib/core.jar").isFile());
    assertTrue(new File(ear, "web.war").isFile());
  }
}
