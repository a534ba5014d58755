package com.talnolio.jrebelbase.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class ModulePatchDirLoaderTest {

  private static void writeJar(File dir, String module, String className) throws Exception {
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(new File(dir, module + ".jar")))) {
      out.putNextEntry(new JarEntry(className + ".class"));
      out.write(new byte[] {(byte) 0xCA, (byte) 0xFE});
    }
  }

  /** A patched class of a platform-loader module is a boot class for the loader that defines it. */
  @Test
  public void patchedClassesAreBootClassesOfTheirModulesLoader() throws Exception {
    File dir = Files.createTempDirectory("module-patches").toFile();
    writeJar(dir, "java.base", "patchtest/BaseClass");
    writeJar(dir, "java.security.jgss", "patchtest/PlatformClass");
    new ModulePatchDirLoader(dir).run();

    ClassLoader platform = ClassLoader.getPlatformClassLoader();
    assertTrue(BootstrapPath.isBootClass(null, "patchtest/BaseClass"));
    assertTrue(BootstrapPath.isBootClass(platform, "patchtest/PlatformClass"));
    assertFalse(BootstrapPath.isBootClass(null, "patchtest/PlatformClass"));
  }
}
