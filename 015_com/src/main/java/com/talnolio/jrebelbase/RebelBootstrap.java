/*
 * Finds the bootstrap jar, marked by a jrebel-bootstrap.properties entry, records its file and all
 * its class names, and strips it from a class path URL array. When no URL matched, the
 * rebel.native.bootstrap system property is scanned instead; isBootClass answers from the recorded
 * names.
 */
package com.talnolio.jrebelbase;

import com.talnolio.javarebel.CopiedList;
import com.talnolio.javarebel.OrderedSet;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.Arrays;

import org.zeroturnaround.javarebel.support.ResourceUtils;

public class RebelBootstrap {
  private static volatile File bootstrapFile;
  private static final Set<String> bootClassNames = new OrderedSet();

  public static URL[] removeRebelBootstrap(URL[] urls) {
    List list = new CopiedList();
    list.addAll(Arrays.asList(urls));
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      URL url = (URL)iter.next();
      // Only file URLs are checked, and the loop stops after the first bootstrap jar is removed,
      // so later matches stay in the list.
      if ("file".equals(url.getProtocol()) && scanBootstrapJar(ResourceUtils.getFile(url))) {
        iter.remove();
        break;
      }
    }
    // The property path is scanned only to record the file and class names; the result is ignored.
    if ((bootstrapFile == null) && (System.getProperty("rebel.native.bootstrap") != null)) {
      isRebelBootstrap(System.getProperty("rebel.native.bootstrap"));
    }
    return (URL[])list.toArray(new URL[0]);
  }

  public static boolean isRebelBootstrap(String fn) {
    return scanBootstrapJar(new File(fn));
  }
  private static boolean scanBootstrapJar(File jarFile) {
    if ((jarFile.isFile()) && (jarFile.getName().endsWith(".jar"))) {
      try {
        JarFile jar = new JarFile(jarFile);
        JarEntry je;
        try {
          if (jar.getEntry("jrebel-bootstrap.properties") == null) {
            return false;
          }
          // The file is recorded before entries are read, so it stays set even if reading them
          // fails.
          bootstrapFile = jarFile;
          Enumeration entries = jar.entries();
          while (entries.hasMoreElements()) {
            je = (JarEntry)entries.nextElement();
            String entrName = je.getName();
            if (entrName.endsWith(".class")) {
              synchronized (RebelBootstrap.class) {
                // Entry names keep their slash-separated path and lose only the suffix:
                // "a/b/C.class" becomes "a/b/C".
                bootClassNames.add(entrName.substring(0, entrName.length() - 6));
              }
            }
          } return true;
        } finally {
          jar.close();
        }
      }
      catch (IOException ex)
      {
      }
    }
    return false;
  }

  public static File getBootstrapFile() {
    return bootstrapFile;
  }
  public static boolean isBootClass(String clazz) {
    synchronized (RebelBootstrap.class) {
      return bootClassNames.contains(clazz);
    }
  }
}
