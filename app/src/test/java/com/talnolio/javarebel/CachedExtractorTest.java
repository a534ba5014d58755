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

public class CachedExtractorTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  /** An entry that could not be written must not keep its time, so the next pass writes it again. */
  @Test
  public void anEntryThatFailedToBeWrittenHasNoTime() throws Exception {
    File zip = root.newFile("app.zip");
    ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
    ZipEntry entry = new ZipEntry("a.txt");
    entry.setTime(1000000000000L);
    out.putNextEntry(entry);
    out.write(1);
    out.close();
    File dir = root.newFolder("out");
    // A directory where the file should go makes the write fail.
    new File(dir, "a.txt").mkdir();

    Map<String, Long> times = ZipExtractor.extractWithCache(zip, new HashMap<String, Long>(), dir);
    assertTrue(times.containsKey("a.txt"));
    assertNull(times.get("a.txt"));
  }
}
