/*
 * Supports reloading for a persistence unit root URL by asking RebelXmlIntegration for that root's
 * classpath sources on every call. buildWatcher combines a watcher on the root itself, when it is
 * a local directory, with one watcher per source. Each of these watchers passes only class files
 * that mention the Entity annotation. getRebelClasses turns source class paths into class names,
 * and getRootWithFile picks the source directory that holds a given path. The only shared state is
 * the two stateless static filters, so the methods can be called in any order.
 */
package org.zeroturnaround.jrebel.integration.global.eclipselink;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.MultiPathFilter;
import org.zeroturnaround.javarebel.watcher.MultiWatcher;
import org.zeroturnaround.javarebel.watcher.PathFilter;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;
import org.zeroturnaround.javarebel.watcher.ResourceByteFilter;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class WlpUtil {

  private static final PathFilter classFilePathFilter = new ClassFilePathFilter();
  private static final ResourceByteFilter entityClassFilter = new EntityClassFilter();

  /**
   * The returned MultiWatcher may wrap an empty list when the root is not a file directory and no
   * sources exist.
   */
  public static Watcher buildWatcher(URL root) {
    List<Watcher> dirWatchers = new ArrayList<Watcher>();

    if (ResourceUtils.isFileURL(root)) {
      File f = ResourceUtils.getFile(root);
      if (f.isDirectory()) {
        dirWatchers.add(DirWatcher.make(f, classFilePathFilter, entityClassFilter, true));
      }
    }

    RebelXmlIntegration xrfi = RebelXmlIntegrationFactory.getInstance();
    RebelSource[] sources = xrfi.getRebelClassPathSources(root);
    if (sources != null) {
      for (RebelSource source : sources) {
        // Each source gets its own path filter, pairing the class-file check with that source's
        // own path rules.
        dirWatchers.add(DirWatcher.make(source.getDir(), MultiPathFilter.make(new PathFilter[] { classFilePathFilter, new RebelSourcePathFilter(source) }),
            entityClassFilter, true));
      }
    }

    return MultiWatcher.make(dirWatchers);
  }

  public static Set getRebelClasses(URL root) {
    Set rebelClasses = new HashSet();
    RebelXmlIntegration xrifi = RebelXmlIntegrationFactory.getInstance();
    RebelSource[] sources = xrifi.getRebelClassPathSources(root);
    if (sources != null) {
      for (RebelSource source : sources) {
        Set<String> paths = source.getAllPaths();
        for (String path : paths) {
          if (path.endsWith(".class")) {
            // Strips the six characters of ".class" and turns slashes into dots, so
            // "a/b/Foo.class" becomes "a.b.Foo"; duplicates across sources collapse in the set.
            rebelClasses.add(path.substring(0, path.length() - 6).replace('/', '.'));
          }
        }
      }
    }
    return rebelClasses;
  }

  public static URL getRootWithFile(URL root, String path) {
    RebelXmlIntegration xrfi = RebelXmlIntegrationFactory.getInstance();
    RebelSource[] sources = xrfi.getRebelClassPathSources(root);
    if (sources != null) {
      for (RebelSource source : sources) {
        // The first source that accepts the path and actually has the file on disk wins; a URL
        // conversion failure moves on to the next source.
        if (source.acceptPath(path)) {
          if (new File(source.getDir(), path).exists()) {
            try {
              return source.getDir().toURI().toURL();
            } catch (MalformedURLException e) {
              // ignored, try the next source
            }
          }
        }
      }
    }
    // Reached when there are no sources, no source holds the file, or every conversion failed.
    return root;
  }

  /** Accepts class files that reference the JPA Entity annotation. */
  private static class EntityClassFilter implements ResourceByteFilter {

    private EntityClassFilter() {
    }

    public boolean accept(String path, byte[] bytes) {
      if (path.endsWith(".class")) {
        try {
          // ISO-8859-1 maps each byte to exactly one char, so ASCII descriptors in the constant
          // pool appear unchanged in the string.
          String fileContent = new String(bytes, "ISO-8859-1");
          if (fileContent.contains("Ljavax/persistence/Entity;")) {
            return true;
          }
        } catch (UnsupportedEncodingException e) {
          // ISO-8859-1 is a charset every JVM must support, so this path is not expected to run.
          IllegalStateException ise = new IllegalStateException(e.getMessage());
          ise.initCause(e);
          throw ise;
        }
      }
      return false;
    }
  }

}
