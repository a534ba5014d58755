package org.jboss.weld;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelSource;

public class JarSourceUrlTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  /** A jar source serves its entries from an extracted folder; the URL must still open the jar. */
  @Test
  public void aNameInAJarSourceResolvesToItsEntryInTheJar() throws Exception {
    final File jar = root.newFile("lib.jar");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("META-INF/beans.xml"));
      out.write("<beans/>".getBytes("UTF-8"));
    }
    final File extracted = root.newFolder("extracted");
    new File(extracted, "META-INF").mkdir();
    new File(extracted, "META-INF/beans.xml").createNewFile();
    RebelSource source = (RebelSource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { RebelSource.class }, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            return "getDir".equals(name) ? extracted : "getFile".equals(name) ? jar : (Object) "isJar".equals(name);
          }
        });
    ArchiveProxyHandler handler = new ArchiveProxyHandler(new Object(), new RebelSource[] { source }, null);

    URL url = handler.resolveToRebelUrl("META-INF/beans.xml");
    try (InputStream in = url.openStream()) {
      assertEquals("<beans/>", new String(in.readAllBytes(), "UTF-8"));
    }
  }
}
