/*
 * Collects fully qualified class names by walking directory trees and turning each .class file's
 * path relative to the scanned root into a dotted name. Names accumulate across scan calls in
 * first-found order, and duplicates are dropped. When a RebelSource is given, each class file's
 * URL relative to the root URL is passed to its acceptPath, and rejected files are skipped.
 */
package org.zeroturnaround.javarebel.scanner;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;

public class ClasspathScanner {
  protected Logger log;

  // TODO Can speed up using File instead of String?
  private LinkedHashSet<String> classNames = new LinkedHashSet<String>();

  public ClasspathScanner(Logger log) {
    this.log = log;
  }

  public Set<String> getClassNames() {
    return Collections.unmodifiableSet(classNames);
  }

  public void scan(RebelSource rebelSource) {
    scanRebelSource(rebelSource, rebelSource.getDir());
  }

  public void scan(File dir) {
    scanRebelSource(null, dir);
  }

  public void scan(Collection<File> dirs) {
    for (File dir: dirs) {
      scanRebelSource(null, dir);
    }
  }

  protected void scanRebelSource(File dir) {
    scanRebelSource(null, dir);
  }

  /**
   * If the root cannot be turned into a URL, rootUrl stays null and scanFile then adds classes
   * without asking the RebelSource.
   */
  protected void scanRebelSource(RebelSource rebelSource, File dir) {
    String rootUrl = null;
    try {
      rootUrl = dir.toURI().toURL().toString();
    } catch (MalformedURLException e) {
      log.error(e);
    }
    scanDir(dir, "", rootUrl, rebelSource);
  }

  /**
   * listFiles returns null when dir is not a readable directory, which ends this branch. The
   * prefix grows with each level, e.g. root/com/acme gives "com.acme.".
   */
  protected void scanDir(File dir, String prefix, String rootUrl, RebelSource rebelSource) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (file.isDirectory()) {
        scanDir(file, prefix + file.getName() + ".", rootUrl, rebelSource);
      }
      else {
        scanFile(file, prefix, rootUrl, rebelSource);
      }
    }
  }

  /**
   * With prefix "com.acme." the file Foo.class yields "com.acme.Foo"; files not ending in ".class"
   * are ignored.
   */
  protected void scanFile(File file, String prefix, String rootUrl, RebelSource rebelSource) {
    if (file.getName().endsWith(".class")) {
      String className = file.getName().substring(0, file.getName().length() - ".class".length());
      boolean classAdded = false;
      String fullClassName = prefix + className;
      if (rebelSource == null || rootUrl == null) {
        classAdded = classNames.add(fullClassName);
      } else {
        String fileUrl = null;
        String resourceName = null;
        try {
            // Strips the root URL from the file URL, e.g. root "file:/r/" and file
            // "file:/r/com/A.class" give "com/A.class".
            fileUrl = file.toURI().toURL().toString();
            resourceName = fileUrl.substring(rootUrl.length(), fileUrl.length());
          } catch (MalformedURLException e) {
            log.error(e);
          }
        // A name already collected skips the accept check, so the first accepted occurrence of a
        // class wins.
        if (!classNames.contains(fullClassName)) {
          if (log.isTraceEnabled()) {
              log.trace("Checking if resource " + resourceName + " from root URL " + rootUrl + " is accepted");
          }
          // If the relative name could not be computed, the class is accepted anyway.
          if (resourceName == null || rebelSource.acceptPath(resourceName)) {
            classAdded = classNames.add(fullClassName);
          } else {
            log.trace("Resource from rebel source rejected: {}", file.getAbsolutePath());
          }
        }
      }
      if (classAdded && log.isTraceEnabled()) {
        log.trace("Found class: " + prefix + className + " from " + file.getAbsolutePath());
      }
    }
  }
}
