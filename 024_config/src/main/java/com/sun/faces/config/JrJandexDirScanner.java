package com.sun.faces.config;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Finds the JSF annotated classes in the class directories that rebel.xml maps for WEB-INF/classes
 * and in the directories of the faces-config.xml URLs, where the server's annotation index does not
 * see classes added or changed later. The first scan reads every class file; later scans read only
 * the changed paths (relative to a scanned directory, e.g. "com/acme/Foo.class").
 */
public class JrJandexDirScanner {

  private static final Logger log = LoggerFactory.getLogger("Mojarra");

  private final ServletContext context;
  private final Collection<String> changedFiles;
  private final Set<File> scannedPaths = new LinkedHashSet<>();

  public JrJandexDirScanner(ServletContext context, Collection<String> changedFiles) {
    this.context = context;
    this.changedFiles = changedFiles;
  }

  /**
   * The annotation types are the scanner class's FACES_ANNOTATION_TYPE, or else the keys of the
   * given map.
   */
  @SuppressWarnings("unchecked")
  public Map<Class<? extends Annotation>, Set<Class<?>>> doRebelScan(Set<?> urls,
      Map<Class<? extends Annotation>, Set<Class<?>>> annotations, Class<?> scannerClass) throws Exception {
    Set<Class<? extends Annotation>> types = null;
    try {
      Field f = scannerClass.getDeclaredField("FACES_ANNOTATION_TYPE");
      f.setAccessible(true);
      types = (Set<Class<? extends Annotation>>) f.get(null);
    } catch (NoSuchFieldException e) {
      log.trace("No FACES_ANNOTATION_TYPE in " + scannerClass.getName());
    }
    if (types == null) {
      types = annotations != null ? annotations.keySet() : new HashSet<Class<? extends Annotation>>();
    }

    Map<Class<? extends Annotation>, Set<Class<?>>> result = new HashMap<>();
    ClassLoader cl = context.getClassLoader() != null ? context.getClassLoader() : Thread.currentThread().getContextClassLoader();
    for (File dir : findDirs(urls)) {
      scannedPaths.add(dir);
      Set<String> classFiles = new HashSet<>();
      if (changedFiles.isEmpty()) {
        listClassFiles(dir, "", classFiles);
      } else {
        for (String path : changedFiles) {
          if (path.endsWith(".class") && new File(dir, path).isFile()) classFiles.add(path);
        }
      }
      for (String path : classFiles) {
        String className = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        Class<?> klass;
        try {
          klass = Class.forName(className, false, cl);
        } catch (Throwable e) {
          log.trace("Could not load " + className + ": " + e);
          continue;
        }
        for (Class<? extends Annotation> type : types) {
          if (klass.isAnnotationPresent(type)) {
            Set<Class<?>> classes = result.get(type);
            if (classes == null) result.put(type, classes = new HashSet<Class<?>>());
            classes.add(klass);
          }
        }
      }
    }
    return result;
  }

  public Set<File> getScannedPaths() {
    return scannedPaths;
  }

  private Set<File> findDirs(Set<?> urls) throws Exception {
    Set<File> dirs = new LinkedHashSet<>();
    String path = context.getRealPath("/WEB-INF/classes/");
    if (path != null && new File(path).exists()) {
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(path));
      if (sources != null) {
        for (RebelSource source : sources) {
          if (source.getDir() != null) dirs.add(source.getDir());
        }
      }
    }
    if (urls != null) {
      for (Object o : urls) {
        URL u = o instanceof URL ? (URL) o : o instanceof URI ? ((URI) o).toURL() : null;
        if (u == null || !ResourceUtils.isFileURL(u)) continue;
        // META-INF/faces-config.xml of a class directory gives that directory
        File f = ResourceUtils.getFile(u);
        File metaInf = f.getParentFile();
        if ("faces-config.xml".equals(f.getName()) && metaInf != null && "META-INF".equals(metaInf.getName())
            && metaInf.getParentFile() != null && metaInf.getParentFile().isDirectory()) {
          dirs.add(metaInf.getParentFile());
        }
      }
    }
    return dirs;
  }

  private static void listClassFiles(File dir, String prefix, Set<String> result) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) {
      if (f.isDirectory()) {
        listClassFiles(f, prefix + f.getName() + "/", result);
      } else if (f.getName().endsWith(".class")) {
        result.add(prefix + f.getName());
      }
    }
  }
}
