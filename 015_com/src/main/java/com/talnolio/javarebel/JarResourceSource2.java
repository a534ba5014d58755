package com.talnolio.javarebel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class JarResourceSource2 implements Closeable, ResourceSource {

  final JarFile jarFile;

  final URL baseUrl;

  // Names of all non-directory entries in the jar
  private final Set<String> entryNames = new HashSet<String>();

  /**
   * A missing file fails at once with IllegalArgumentException. A failure to open the jar is
   * logged and rethrown.
   */
  public static JarResourceSource2 open(final File jarFile, Set<String> entrySet) {
    if (!jarFile.exists()) {
      throw new IllegalArgumentException("Plugin file '" + jarFile + "' does not exist");
    }
    JarFile jf;
    try {
      jf = new JarFile(jarFile);
    } catch (IOException e) {
      throw ClassPathUtil.logAndRethrow(e);
    }
    URL baseUrl = toJarUrl(jarFile);
    return new JarResourceSource2(jf, baseUrl, entrySet);
  }

  public static JarResourceSource2 wrap(final File location, final JarFile jf, Set<String> entrySet) {
    URL baseUrl = toJarUrl(location);
    return new JarResourceSource2(jf, baseUrl, entrySet);
  }

  private static URL toJarUrl(final File jarFile) {
    try {
      // The file /p/a.jar gives jar:file:/p/a.jar!/, against which entry names resolve.
      return new URL("jar", "", -1, jarFile.toURI().toURL() + "!/");
    } catch (MalformedURLException e) {
      throw ClassPathUtil.logAndRethrow(e);
    }
  }

  private JarResourceSource2(JarFile jarFile, URL baseUrl, Set<String> entrySet) {
    this.jarFile = jarFile;
    this.baseUrl = baseUrl;

    Enumeration entries = jarFile.entries();
    while (entries.hasMoreElements()) {
      JarEntry entry = (JarEntry) entries.nextElement();
      if (!entry.isDirectory()) {
        String entryId = entry.getName();
        entryNames.add(entryId);
        // Because the caller's set is only added to, one set can gather entry names across several
        // sources.
        entrySet.add(entryId);
      }
    }
  }

  public Resource getLocalResource(String name) {
    final StopWatch sw = Timing.start("pluginJar#getLocalResource");
    try {
      // Names outside the index are rejected without touching the jar. The manifest is hidden
      // unless GuardFacade.isActive() is true.
      if (name == null || !entryNames.contains(name) || (!GuardFacade.isActive() && name.endsWith("META-INF/MANIFEST.MF"))) {
        return null;
      }

      JarEntry entry = jarFile.getJarEntry(name);
      if (entry == null) return null;

      return new JarEntryResource(this, entry, name);
    } finally {
      sw.stop();
    }
  }

  public Resource[] getLocalResources(String name) {
    return ResourceUtil.asArray(getLocalResource(name));
  }

  public void close() throws IOException {
    try {
      this.jarFile.close();
    } catch (Throwable e) {
      //Ignore
    }
  }

}
