package com.talnolio.javarebel;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilePermission;
import java.lang.reflect.Proxy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelSource;

/**
 * A file under a registered directory is a rebel permission even when another registered path sorts
 * between the directory and the file.
 */
public class RebelSourcePermissionsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static RebelSource source(final File dir) {
    return (RebelSource) Proxy.newProxyInstance(RebelSource.class.getClassLoader(), new Class<?>[] {RebelSource.class},
        (proxy, method, args) -> dir);
  }

  @Test
  public void fileUnderDirectoryIsGrantedPastANestedRegistration() {
    File dir = new File(tmp.getRoot(), "a");
    RebelSourcePermissions.add(new RebelSource[] {source(dir), source(new File(dir, "b"))});

    String file = new File(dir, "c/Some.class").getAbsolutePath();
    assertTrue(RebelSourcePermissions.isRebelPermission(new FilePermission(file, "read")));
  }
}
