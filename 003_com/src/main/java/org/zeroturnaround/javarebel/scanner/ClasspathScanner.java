/*
 * Walks directory trees recursively and collects fully qualified class names from the .class files
 * it finds, keeping them in insertion order without duplicates across repeated scans. Each public
 * scan entry point leads into scanRebelSource, which turns the root into a URL string and starts
 * scanDir with an empty package prefix. scanDir adds each subdirectory name plus a dot to the
 * prefix and passes plain files to scanFile. When a RebelSource is supplied, scanFile computes the
 * file's path relative to the root URL and lets the source reject it; without one, every accepted
 * class file is recorded.
 */
package org.zeroturnaround.javarebel.scanner;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;

/**
 * ClasspathScanner scans directories and finds all classes.
 */
public class ClasspathScanner {
  
  protected Logger           log;
  
  /**
   * Insertion-ordered set of names such as "com.acme.Foo"; it grows across calls on the same
   * instance and is never cleared here.
   */
  private LinkedHashSet    classNames = new LinkedHashSet();
  
  public ClasspathScanner(Logger log) {
    this.log = log;
  }
  
  /**
   * Returns a read-only view rather than a copy, so names added by later scans show through it.
   */
  public Set getClassNames() {
    return Collections.unmodifiableSet(classNames);
  }

  public void scan(RebelSource rs) {
    // The source's directory becomes the root, and the source's path rules are checked per file in
    // scanFile.
    scanRebelSource(rs, rs.getDir());
  }

  public void scan(File dir) {
    scanRebelSource(null, dir);
  }

  /**
   * Each element is cast to File, so a non-File element fails with ClassCastException after the
   * earlier directories have already been scanned.
   */
  public void scan(Collection dirs) {
    for (Iterator iter = dirs.iterator(); iter.hasNext();) {
      File dir = (File) iter.next();
      scanRebelSource(null, dir);
    }
  }

  protected void scanRebelSource(File file) {
    scanRebelSource(null, file);
  }

  protected void scanRebelSource(RebelSource rs, File file) {
    // A null root, a missing root or a regular file is skipped without any message.
    if (file != null && file.isDirectory()) {
      String rootUrl = null;
      try {
        rootUrl = file.toURI().toURL().toString();
      } catch (MalformedURLException e) {
        // On failure rootUrl stays null, and scanFile then records every class without asking the
        // RebelSource.
        log.error(e);
      }
      scanDir(file, "", rootUrl, rs);
    }
  }
  
  protected void scanDir(File dir, String packageName, String rootUrl, RebelSource rs) {
    // listFiles returns null for an unreadable directory, and that subtree is skipped.
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (int i = 0; i < files.length; i++) {
      File file = files[i];
      if (file.isDirectory()) {
        // Example: root/com/acme/Foo.class reaches scanFile with the prefix "com.acme.".
        scanDir(file, packageName + file.getName() + ".", rootUrl, rs);
      } else {
        scanFile(file, packageName, rootUrl, rs);
      }
    }
  }
  
  protected void scanFile(File file, String packageName, String rootUrl, RebelSource rs) {
    if (file.getName().endsWith(".class") && accept(file)) {
      // Removes the six-character ".class" suffix, so "Foo.class" becomes "Foo".
      String className = file.getName().substring(0, file.getName().length() - ".class".length());
      boolean isNew = false;
      String classNameWithPackage = packageName + className;
          
      if (rs != null && rootUrl != null) {
        // scan rebel source
        String fromUrl = null;
        String resourcePath = null;
        try {
          fromUrl = file.toURI().toURL().toString();
          // A directory URI ends with a slash, so root file:/r/ and file file:/r/com/A.class give
          // the path "com/A.class".
          resourcePath = fromUrl.substring(rootUrl.length(), fromUrl.length());
        } catch (MalformedURLException e) {
          log.error(e);
        }
        // A name that is already known skips the path check, so isNew stays false and nothing is
        // logged again.
        if (!classNames.contains(classNameWithPackage)) {
          if (log.isTraceEnabled()) {
            log.trace("Checking if resource " + resourcePath + " from root URL " + rootUrl + " is accepted");
          }
          // If resourcePath could not be computed it is null, and the class is added without a
          // check.
          if (resourcePath != null && !rs.acceptPath(resourcePath)) {
            log.trace("Resource from rebel source rejected: {}", file.getAbsolutePath());
          } else {
            isNew = classNames.add(classNameWithPackage);
          }
        }
      } else {
        // classpath or unknown rebel source
        isNew = classNames.add(classNameWithPackage);
      }
      
      // Logs only names added by this call, not ones seen in earlier scans.
      if (isNew && log.isTraceEnabled()) {
        log.trace("Found class: " + packageName + className + " from " + file.getAbsolutePath());
      }
    }
  }

  /**
   * Hook for subclasses to filter class files; this version accepts every file.
   */
  public boolean accept(File file) {
    return true;
  }
}
