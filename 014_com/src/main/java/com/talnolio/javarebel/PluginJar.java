/*
 * Indexes the file entry names of a plugin jar once, when it is built, and serves entries as
 * Resources by exact path. The JarFile stays open until close is called.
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
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class PluginJar implements Closeable, ResourceSource {

  final JarFile jarFile;
  final URL baseUrl;
  private final Set<String> entryNames = new HashSet<>();

  public PluginJar(File file) {
    // Checks that the file exists before opening it, which gives a clear error message.
    if (!file.exists()) {
      throw new IllegalArgumentException("Plugin file '" + file + "' does not exist");
    }
    try {
      this.jarFile = new JarFile(file);
      this.baseUrl = new URL("jar", "", -1, file.toURI().toURL() + "!/");
      Enumeration<JarEntry> entries = jarFile.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        // Directories are not indexed, so looking up a directory path gives null.
        if (!entry.isDirectory()) {
          entryNames.add(entry.getName());
        }
      }
    } catch (IOException e) {
      throw RebelUtils.logAndRethrow(e);
    }
  }

  public Resource getLocalResource(String path) {
    PerfTimer timer = PerfTimer.createStopWatch("pluginJar#getLocalResource");
    try {
      // Looking up the set first avoids asking the jar for names it lacks.
      if (path != null && entryNames.contains(path)) {
        // The manifest is hidden unless ReloadStateB is enabled. For example,
        // "META-INF/MANIFEST.MF" gives null while it is disabled.
        if (ReloadStateB.isEnabled() || !path.endsWith("META-INF/MANIFEST.MF")) {
          JarEntry entry = jarFile.getJarEntry(path);
          if (entry != null) return new JarEntryResource2(this, entry, path);
        }
      }
      return null;
    } finally {
      // The timer may be null. When it is not, it is stopped on every path.
      if (timer != null) timer.stop();
    }
  }

  public Resource[] getLocalResources(String path) {
    return ResourceUtil.asArray(getLocalResource(path));
  }

  public void close() throws IOException {
    try {
      // Any error is swallowed, so close never throws even though its signature allows it.
      jarFile.close();
    } catch (Throwable ignored) { }
  }
}
