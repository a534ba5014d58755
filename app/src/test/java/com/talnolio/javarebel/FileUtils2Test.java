package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtils2Test {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void walksOverAPathThatCannotBeListed() throws Exception {
    File file = root.newFile("plain.txt");
    assertTrue(FileUtils2.listPaths(file).isEmpty());
    assertTrue(FileUtils2.getModifiedTimes(file, null).isEmpty());
  }
}
