package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ConfigReaderTest {

  @Test
  public void aWarDirectoryIsReadFromTheLiverebelXmlWrittenUnderWebInfClasses() throws Exception {
    File war = Files.createTempDirectory("war").toFile();
    File classes = new File(war, "WEB-INF/classes");
    classes.mkdirs();
    Files.write(new File(classes, "liverebel.xml").toPath(),
        new ParsedApplication("shop", "1.2").toText().getBytes(StandardCharsets.UTF_8));

    assertEquals("WAR", ConfigReader.getType(war));
    ParsedApplication read = ConfigReader.read(war);
    assertEquals("shop", read.getId());
    assertEquals("shop", read.getName());
    assertEquals("1.2", read.getVersion());
  }

  @Test
  public void aJarArchiveIsReadFromItsRootAndOneWithoutLiverebelXmlGivesNull() throws Exception {
    File jar = File.createTempFile("lib", ".jar");
    OutputStream out = new FileOutputStream(jar);
    ZipOutputStream zip = new ZipOutputStream(out);
    zip.putNextEntry(new ZipEntry("liverebel.xml"));
    zip.write("<application><name>core</name><version>7</version></application>".getBytes(StandardCharsets.UTF_8));
    zip.close();

    assertEquals("JAR", ConfigReader.getType(jar));
    assertEquals("7", ConfigReader.read(jar).getVersion());
    assertNull(ConfigReader.read(Files.createTempDirectory("empty").toFile()));
  }
}
