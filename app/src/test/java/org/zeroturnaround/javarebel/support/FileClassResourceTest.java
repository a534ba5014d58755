package org.zeroturnaround.javarebel.support;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Class bytes read from a class file through its file: URL.
 */
public class FileClassResourceTest {

  @Test
  public void readsClassInFolderWithPlus() throws Exception {
    File dir = new File(Files.createTempDirectory("fcr").toFile(), "c++");
    dir.mkdirs();
    File file = new File(dir, "B.class");
    byte[] bytes = {1, 2, 3};
    Files.write(file.toPath(), bytes);
    assertArrayEquals(bytes, new FileClassResource(file.toURI().toURL()).getBytes());
  }
}
