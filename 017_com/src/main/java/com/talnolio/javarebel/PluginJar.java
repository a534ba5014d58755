/*
 * Opens a plugin jar file, caches the names of its non-directory entries once at construction, and
 * serves those entries as PluginJarResource objects. It also builds a jar: base URL used for their
 * URLs. PluginJarResource reads entries through the same JarFile that execute closes.
 */
package com.talnolio.javarebel;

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

public class PluginJar implements IoAction, ResourceSource {
  private final JarFile jarFile;
  private final URL baseUrl;
  private final Set entryNames = new HashSet();

  public PluginJar(File pluginFile) {
    if (!pluginFile.exists()) {
      // A missing file fails at once with IllegalArgumentException. An unreadable or non-jar file
      // instead surfaces through logAndRethrow.
      throw new IllegalArgumentException("Plugin file '" + pluginFile + "' does not exist");
    }
    try {
      jarFile = new JarFile(pluginFile);
      // A file /p/a.jar gives the base URL jar:file:/p/a.jar!/.
      baseUrl = new URL("jar", "", -1, pluginFile.toURI().toURL() + "!/");

      //initialize collection of known entries
      for (Enumeration e = jarFile.entries(); e.hasMoreElements();) {
        JarEntry je = (JarEntry) e.nextElement();
        if (!je.isDirectory()) {
          entryNames.add(je.getName());
        }
      }
    } catch (IOException ie) {
      throw RebelJarUtil.logAndRethrow(ie);
    }
  }

  public Resource getLocalResource(String path) {
    PerfTimer psw =
        PerfTimer.createStopWatch("pluginJar#getLocalResource");
    try {
      if (path == null) {
        return null;
      }

      // The cached set answers unknown names without touching the jar. Directory names are never
      // in it, so they give null.
      if (!entryNames.contains(path)) {
        return null;
      }

      // PluginManager.registerPlugin enters MonitorFacade before it looks up the manifest.
      if (!MonitorFacade.isActive()) {
        // the manifest is only exposed while the monitor is active
        if (path.endsWith("META-INF/MANIFEST.MF")) {
          return null;
        }
      }

      JarEntry entry = jarFile.getJarEntry(path);
      if (entry != null) {
        return new PluginJarResource(this, entry, path);
      } else {
        return null;
      }
    } finally {
      if (psw != null) {
        psw.stop();
      }
    }
  }

  public Resource[] getLocalResources(String path) {
    return ResourceUtil.asArray(getLocalResource(path));
  }

  public void execute()
      throws IOException {
    try {
      jarFile.close();
    } catch (Throwable t) {
      //isolate errors
    }
  }

  static JarFile getJarFile(PluginJar jrPluginJar) {
    return jrPluginJar.jarFile;
  }

  static URL getBaseUrl(PluginJar jrPluginJar) {
    return jrPluginJar.baseUrl;
  }

}
