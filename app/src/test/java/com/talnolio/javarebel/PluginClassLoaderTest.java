package com.talnolio.javarebel;

import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginClassLoaderTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  public static class Sample {
  }

  @Test
  public void loadingTheSameClassTwiceReturnsTheClassDefinedFirst() throws Exception {
    String entry = Sample.class.getName().replace('.', '/') + ".class";
    File jar = root.newFile("plugin.jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    out.putNextEntry(new JarEntry(entry));
    InputStream in = Sample.class.getClassLoader().getResourceAsStream(entry);
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    in.close();
    out.close();

    PluginClassLoader loader = new PluginClassLoader(jar.toURI().toURL());
    Class<?> first = loader.loadClass(Sample.class.getName());
    assertSame(first, loader.loadClass(Sample.class.getName()));
  }
}
