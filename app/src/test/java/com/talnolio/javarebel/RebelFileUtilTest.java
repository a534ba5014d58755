package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;

public class RebelFileUtilTest {

  @Test
  public void writesAPlainRelativeFileName() throws Exception {
    File file = new File("plain-" + System.nanoTime() + ".txt");
    try {
      RebelFileUtil.writeStreamToFile(new ByteArrayInputStream(new byte[] {1, 2}), file);
      assertEquals(2, file.length());
    } finally {
      file.delete();
    }
  }
}
