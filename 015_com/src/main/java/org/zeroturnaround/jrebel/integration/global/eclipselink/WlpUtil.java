/*
 * Ties a persistence unit's root URL to its rebel.xml class path sources. One method builds a
 * combined watcher over the root directory and each source directory, keeping class files whose
 * bytes mention the JPA Entity descriptor. Another collects class names from all source paths, and
 * a third finds which source directory holds a file. The two static filters are shared by every
 * watcher, and each method asks RebelXmlIntegrationFactory for sources anew.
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

  public static Watcher buildWatcher(URL source) {
    List<Watcher> watchers = new ArrayList<Watcher>();
    // Only a file URL naming a directory gets its own watcher; other roots rely on the rebel
    // sources alone.
    if (ResourceUtils.isFileURL(source)) {
      File dir = ResourceUtils.getFile(source);
      if (dir.isDirectory()) {
        watchers.add(DirWatcher.make(dir, classFilePathFilter, entityClassFilter, true));
      }
    }
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(source);
    // A null sources array adds nothing, so the returned watcher may wrap an empty list.
    if (sources != null) {
      for (RebelSource src : sources) {
        // Each source directory is watched only for class files that its own source accepts.
        PathFilter pathFilter = MultiPathFilter.make(classFilePathFilter, new RebelSourcePathFilter(src));
        watchers.add(DirWatcher.make(src.getDir(), pathFilter, entityClassFilter, true));
      }
    }
    return MultiWatcher.make(watchers);
  }

  public static Set<String> getRebelClasses(URL source) {
    Set<String> set = new HashSet<String>();
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(source);
    if (sources != null) {
      for (RebelSource src : sources) {
        for (String path : src.getAllPaths()) {
          if (path.endsWith(".class")) {
            // For example, a/b/Foo.class becomes a.b.Foo; paths not ending in .class are ignored.
            String className = path.substring(0, path.length() - ".class".length()).replace('/', '.');
            set.add(className);
          }
        }
      }
    }
    return set;
  }
  
  /**
   * Returns the directory URL of the first source that accepts name and has it on disk; otherwise
   * the root comes back unchanged.
   */
  public static URL getRootWithFile(URL root, String name) {
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
    if (sources != null) {
      for (RebelSource src : sources) {
        if (src.acceptPath(name)) {
          File file = new File(src.getDir(), name);
          if (file.exists()) {
            try {
              return src.getDir().toURI().toURL();
            }
            catch (MalformedURLException e) {
              // go on
            }
          }
        }
      }
    }
    return root;
  }

  static class EntityClassFilter implements ResourceByteFilter {
    public boolean accept(String path, byte[] data) {
      boolean result = false;
      if (path.endsWith(".class")) {
        try {
          // ISO-8859-1 maps each byte to one char, so the raw class bytes can be searched as text;
          // the class passes when the descriptor appears anywhere in it.
          result = new String(data, "ISO-8859-1").contains("Ljavax/persistence/Entity;");
        }
        catch (UnsupportedEncodingException e) {
          throw new IllegalStateException(e);
        }
      }
      return result;
    }
  }
}
