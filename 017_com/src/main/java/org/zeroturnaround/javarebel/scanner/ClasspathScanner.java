package org.zeroturnaround.javarebel.scanner;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;

/**
 * Collects fully qualified class names from class directories. Names keep the order they were
 * found in, and each name is kept once.
 */
public class ClasspathScanner {

  protected Logger log;

  /** In order to avoid duplicates and preserve order **/
  private LinkedHashSet classNames = new LinkedHashSet();

  /** Create a new ClasspathScanner **/
  public ClasspathScanner(Logger l) {
    this.log = l;
  }

  /**
   * Read-only view; names are added only through the scan methods.
   */
  public Set getClassNames() {
    return Collections.unmodifiableSet(classNames);
  }

  /**
   * Lists class names found in rebel source dir
   */
  public void scan(RebelSource source) {
    scanRebelSource(source, source.getDir());
  }

  /**
   * Lists class names found in a dir
   */
  public void scan(File rebelSourceDir) {
    scanRebelSource(null, rebelSourceDir);
  }

  /**
   * Lists class names found in given dirs
   */
  public void scan(Collection rebelSourceDirs) {
    for (Iterator i = rebelSourceDirs.iterator(); i.hasNext();) {
      File f = (File)i.next();
      scanRebelSource(null, f);
    }
  }

  /**
   * Lists class names found in the given dir
   */
  protected void scanRebelSource(File dir) {
    scanRebelSource(null, dir);
  }

  /**
   * Lists class names found in rebel source dir
   */
  protected void scanRebelSource(RebelSource source, File dir) {
    // A null path, or one that is not a directory, adds nothing.
    if (dir != null && dir.isDirectory()) {
      scanDir(dir, "", source);
    }
  }

  /**
   * Scans class names from this dir prefixed by packagePrefix.
   */
  protected void scanDir(File dir, String packagePrefix, RebelSource source) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (int i=0;i<files.length;i++) {
      if (files[i].isDirectory()) {
        File subDir = files[i];
        scanDir(subDir, packagePrefix + files[i].getName() + File.separatorChar, source);
      } else {
        scanFile(files[i], packagePrefix, source);
      }
    }
  }

  /**
   * For "com/foo/" and Bar.class, the class name is "com.foo.Bar" and the resource path is
   * "com/foo/Bar.class".
   */
  protected void scanFile(File file, String packagePrefix, RebelSource source) {
    if (file.getName().endsWith(".class") && accept(file)) {
      String clsName = file.getName().substring(0, file.getName().length()-".class".length());
      boolean added = false;
      String fqcn = new StringBuffer().append(packagePrefix.replace(File.separatorChar, '.')).append(clsName).toString();
      if (source != null && source.hasPatterns()) {
        // A name already found under an earlier root is not checked again, so the first root that
        // accepts it wins.
        if (!classNames.contains(fqcn)) {
                    String resourcePath = new StringBuffer().append(packagePrefix).append(file.getName()).toString();
                    log.trace("Checking if resource {} from root {} is accepted", resourcePath, source.getDir());
                    if (source.acceptPath(resourcePath)) {
            added = classNames.add(fqcn);
          } else {
                        log.trace("Resource from rebel source rejected: {}", file.getPath());
          }
        }
      } else {
        // Without patterns, every class file is accepted; add returns false for a duplicate.
        added = classNames.add(fqcn);
      }
      if (added && log.isTraceEnabled()) {
                log.trace("Found class: {} from {}", fqcn, file.getPath());
      }
    }
  }

  /** Allow to filter the classes. **/
  public boolean accept(File f) {
    return true;
  }

}
