package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class FileUtilTest {

  @Test
  public void extensionComesFromTheFileNameOnly() {
    assertNull(FileUtil.getExtension(new File("app.d", "shop")));
    assertEquals("war", FileUtil.getExtension(new File("app.d", "shop.war")));
  }
}
