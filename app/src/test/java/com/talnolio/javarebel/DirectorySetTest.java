package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectorySetTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  private Set<File> found(String[] includes, String[] excludes) throws Exception {
    File[] files = new DirectorySet(root.getRoot().getAbsolutePath(), includes, excludes).getFiles();
    return new HashSet<File>(Arrays.asList(files));
  }

  private File dir(String path) throws Exception {
    return root.newFolder(path.split("/")).getCanonicalFile();
  }

  @Test
  public void findsTheFoldersThatMatchUnderTheBase() throws Exception {
    File first = dir("m1/target/classes");
    File second = dir("m2/target/classes");
    File third = dir("m3/target/classes");
    dir("m1/src");
    assertEquals(new HashSet<File>(Arrays.asList(first, second, third)), found(new String[] {"*/target/classes"}, null));
    assertEquals(new HashSet<File>(Arrays.asList(first, second)),
        found(new String[] {"*/target/classes"}, new String[] {"m3/**"}));
    // With neither includes nor excludes only the folders right under the base are taken.
    assertEquals(new HashSet<File>(Arrays.asList(first.getParentFile().getParentFile(),
        second.getParentFile().getParentFile(), third.getParentFile().getParentFile())), found(null, null));
  }

  @Test
  public void aBaseThatIsNoAbsoluteFolderIsRefused() throws Exception {
    for (String name : new String[] {root.newFile("file").getPath(), ".",
        new File(root.getRoot(), "missing").getPath()}) {
      try {
        new DirectorySet(name, null, null);
        fail(name + " was taken as base");
      } catch (IllegalArgumentException expected) {
      }
    }
  }
}
