package org.zeroturnaround.javarebel.support;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * Class bytes read from a jar through its jar: URL.
 */
public class JarResourceCacheTest {

  @Test
  public void readsJarInFolderWithSpace() throws Exception {
    File dir = new File(Files.createTempDirectory("jrc").toFile(), "my libs");
    dir.mkdirs();
    File jar = new File(dir, "app.jar");
    byte[] bytes = {1, 2, 3};
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("a/B.class"));
      out.write(bytes);
    }
    URL url = new URL("jar:" + jar.toURI().toURL() + "!/a/B.class");
    assertArrayEquals(bytes, JarResourceCache.get(url).getBytes());
  }
}
