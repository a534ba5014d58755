/*
 * Recursively walks directory trees and records each .class file as a dotted class name, such as
 * a/B.class becoming a.B. Every scan entry point passes through scanRebelSource, which works out
 * the root URL; scanDir then descends the tree and scanFile records the names. When a RebelSource
 * is given, each class path relative to the root is checked with acceptPath. The set of names
 * persists across scans and is exposed read-only.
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

/**
 * A utility class for building a list of class names available in the classpath.
 */
public class ClasspathScanner {
  protected Logger log;

  /**
   * LinkedHashSet keeps names in the order they were first found, and a name seen under several
   * roots is stored once.
   */
  private LinkedHashSet<String> classNames = new LinkedHashSet<String>();

  public ClasspathScanner(Logger log) {
    super();
    this.log = log;
  }

  public Set<String> getClassNames() {
    return Collections.unmodifiableSet(classNames);
  }

  public void scan(RebelSource rs) {
    scanRebelSource(rs, rs.getDir());
  }
  
  public void scan(File f){
    scanRebelSource(null, f);
  }

  public void scan(Collection<File> c) {
    for(File f : c){
      scanRebelSource(null, f);
    }
  }
  
  protected void scanRebelSource(File dir) {
    scanRebelSource(null, dir);
  }

  protected void scanRebelSource(RebelSource rs, File dir) {
    String rootUrl = null;
    try {
      // If this conversion fails, rootUrl stays null and scanFile then adds classes without
      // checking acceptPath.
      rootUrl  = dir.toURI().toURL().toString();
    } catch (MalformedURLException e) {
      log.error(e);
    }
    scanDir(dir, "", rootUrl, rs);
  }

  protected void scanDir(File dir, String packageName, String rootUrl, RebelSource rs) {
    File[] classes = dir.listFiles();
    // listFiles gives null for a non-directory or an I/O error, so such input adds nothing.
    if (classes == null) {
      return;
    }
    for (int i = 0; i < classes.length; i++) {
      File f = classes[i];
      if (f.isDirectory()) {
        // Builds the package prefix with a trailing dot, so com then foo gives "com.foo.".
        scanDir(f, packageName + f.getName() + ".", rootUrl, rs);
      } else {
        scanFile(f, packageName, rootUrl, rs);
      }
    }
  }

  protected void scanFile(File f, String packageName, String rootUrl, RebelSource rs) {
    if (f.getName().endsWith(".class")) {
      String className = f.getName().substring(0, f.getName().length() - ".class".length());
      boolean matches = false;

      String fqcn = packageName + className;
      if (rs != null && rootUrl != null) {
        String fileUrl = null;
        String infoFileUrl = null;

        try {
          fileUrl = f.toURI().toURL().toString();
          // Example: root file:/r/ and file file:/r/a/B.class give "a/B.class".
          infoFileUrl = fileUrl.substring(rootUrl.length(), fileUrl.length());
        } catch (MalformedURLException e) {
          log.error(e);
        }

        if(!classNames.contains(fqcn)) {
          if (log.isTraceEnabled()) log.trace("Checking if resource " + infoFileUrl + " from root URL " + rootUrl + " is accepted");
          // A null relative path counts as accepted.
          if (infoFileUrl != null && !rs.acceptPath(infoFileUrl)) {
            log.trace("Resource from rebel source rejected: {}", f.getAbsolutePath());
          } else {
            classNames.add(fqcn);
            matches = true;
          }
        }
      } else {
        classNames.add(fqcn);
        matches = true;
      }

      if (matches) {
        if (log.isTraceEnabled()) log.trace("Found class: " + packageName + className + " from " + f.getAbsolutePath());
      }
    }
  }
}
