package com.talnolio.javarebel;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveExtractorTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void entryThatCouldNotBeWrittenIsWrittenAgainNextTime() throws Exception {
    File zip = root.newFile("app.zip");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    ZipEntry entry = new ZipEntry("a.txt");
    entry.setTime(1000000000000L);
    out.putNextEntry(entry);
    out.write("hello".getBytes("UTF-8"));
    out.closeEntry();
    out.close();
    File dst = root.newFolder("dst");
    // a directory in the way makes the write fail
    new File(dst, "a.txt").mkdir();

    Map<String, Long> times = ArchiveExtractor.extract(zip, new HashMap<String, Long>(), dst);

    assertTrue(times.containsKey("a.txt"));
    assertNull(times.get("a.txt"));
  }
}
