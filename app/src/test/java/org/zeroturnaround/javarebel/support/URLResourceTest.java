package org.zeroturnaround.javarebel.support;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class URLResourceTest {

  /** Reads jar:file:outer!/inner.jar!/entry URLs, as a nested-archive launcher's handler does. */
  static class NestedJarHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(final URL u) {
      return new URLConnection(u) {
        public void connect() {
        }

        public InputStream getInputStream() throws IOException {
          String[] parts = u.getFile().split("!/");
          try (JarFile outer = new JarFile(new File(new URL(parts[0]).getPath()));
              ZipInputStream inner = new ZipInputStream(outer.getInputStream(outer.getJarEntry(parts[1])))) {
            for (ZipEntry e; (e = inner.getNextEntry()) != null;) {
              if (e.getName().equals(parts[2])) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                inner.transferTo(bytes);
                return new ByteArrayInputStream(bytes.toByteArray());
              }
            }
          }
          throw new IOException("no entry " + u);
        }
      };
    }
  }

  @Test
  public void readsClassFromJarNestedInJar() throws Exception {
    byte[] bytes = {1, 2, 3};
    ByteArrayOutputStream innerJar = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(innerJar)) {
      out.putNextEntry(new ZipEntry("a/B.class"));
      out.write(bytes);
    }
    File outer = new File(Files.createTempDirectory("urlres").toFile(), "app.jar");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outer))) {
      out.putNextEntry(new ZipEntry("lib/inner.jar"));
      out.write(innerJar.toByteArray());
    }
    URL url = new URL(null, "jar:" + outer.toURI().toURL() + "!/lib/inner.jar!/a/B.class", new NestedJarHandler());
    assertArrayEquals(bytes, new URLResource(url).getBytes());
  }
}
