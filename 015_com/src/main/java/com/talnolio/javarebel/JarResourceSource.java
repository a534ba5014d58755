/*
 * Opens a plugin jar once, indexes the names of its non-directory entries and passes that set to
 * an EntryNameSink. Lookups check the set before the jar is touched. Returned resources read from
 * this source's JarFile, so they depend on it staying open until close(). The manifest entry is
 * served only while GuardFacade is active.
 */
package com.talnolio.javarebel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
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

public class JarResourceSource implements Closeable, ResourceSource {

  final JarFile jarFile;

  final URL jarUrl;

  /**
   * Holds only file entries. A name missing from this set returns null without a query to the jar.
   */
  private final Set<String> entryNames;

  /**
   * @param file Source file of resources.
   * @param sink First arg is jar entry names.
   */
  public static JarResourceSource open(File file, EntryNameSink sink) {
    // Checked before opening, so a missing file fails with an IllegalArgumentException that names
    // the file.
    if (!file.exists()) {
      throw new IllegalArgumentException("Plugin file '" + file + "' does not exist");
    }

    JarFile jarFile;
    URL jarUrl;
    
      try {
          jarFile = new JarFile(file);
          // Gives a URL of the form jar:file:/p/x.jar!/, which entry names are later resolved
          // against in JarResource.toURL.
          jarUrl = new URL("jar", "", -1, file.toURI() + "!/");
      } catch (IOException e) {
          throw ClassPathUtils.logAndRethrow(e);
      }

      return new JarResourceSource(jarFile, jarUrl, sink);
  }

  private JarResourceSource(JarFile jarFile, URL jarUrl, EntryNameSink sink) {
    this.jarFile = jarFile;
    this.jarUrl = jarUrl;

    this.entryNames = new HashSet<String>(jarFile.size());

    for (Enumeration i = jarFile.entries(); i.hasMoreElements();) {
      JarEntry entry = (JarEntry) i.nextElement();
      if (!entry.isDirectory()) {
        this.entryNames.add(entry.getName());
      }
    }
    // The sink is handed this same set once it holds every name; EntryNameCollector copies it into
    // PluginManager's sets.
    sink.addEntryNames(this.entryNames);
  }

  @Override
    public Resource getLocalResource(String localName) {
      StopWatch watch = PerfTimer.start("pluginJar#getLocalResource");
      try {

        if (localName == null) {
          return null;
        }
        if (!this.entryNames.contains(localName)) {
          return null;
        }

        /*
         * When coming from initialization scope, we allow having META-INF/MANIFEST.MF to be used
         * sort of resource scanning. This is used by plugin bootstrap to get info about plugin
         * implementations and dependency specifications.
         */
        if (GuardFacade.isActive() || !localName.endsWith("META-INF/MANIFEST.MF")) {

          JarEntry jarEntry = this.jarFile.getJarEntry(localName);
          if (jarEntry == null) {
            return null;
          }

          return new JarResource(this, jarEntry, localName);
        } else {
          return null;
        }
      } finally {
        watch.stop();
      }

    }

  @Override
    public Resource[] getLocalResources(String localName) {
      return ResourceUtil.asArray(getLocalResource(localName));
    }

  @Override
    public void close() throws IOException {
      // Any failure while closing, errors included, is swallowed, so close() does not throw.
      try { this.jarFile.close(); } catch (Throwable t) {}
    }
}
