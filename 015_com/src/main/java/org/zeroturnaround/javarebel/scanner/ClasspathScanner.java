/*
 * Collects fully qualified class names from directories by listing every path below each root
 * through a DirWatcher and turning each accepted .class file path into a dotted name. Names
 * accumulate across scan calls in insertion order and are exposed as a read-only view. Subclasses
 * can narrow which files count by overriding accept.
 */
package org.zeroturnaround.javarebel.scanner;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.watcher.DirWatcher;
import org.zeroturnaround.javarebel.watcher.RebelSourcePathFilter;

public class ClasspathScanner {

  protected Logger log;

  /**
   * Kept across all scans, so a class found twice is stored once.
   */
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

  public void scan(File file) {
    scanRebelSource(null, file);
  }

  public void scan(Collection<File> files) {
    for (File file : files) {
      scanRebelSource(null, file);
    }
  }

  protected void scanRebelSource(File file) {
    scanRebelSource(null, file);
  }

  protected void scanRebelSource(RebelSource rebelSource, File file) {
    // Missing roots and plain files are ignored silently.
    if (file == null || !file.isDirectory()) {
      return;
    }

    // With a RebelSource, its path filter limits the listed paths; otherwise no filter is passed.
    DirWatcher watcher = DirWatcher.make(file, (rebelSource == null) ? null : new RebelSourcePathFilter(rebelSource));

    for (String path : watcher.getPaths()) {
      scanFile(new File(watcher.getRoot(), path), path, rebelSource);
    }
  }

  protected void scanFile(File file, String path, RebelSource source) {
    if (!file.getName().endsWith(".class") || !accept(file)) {
      return;
    }

    String className = file.getName().substring(0, file.getName().length() - ".class".length());
    // For path com/foo/Bar.class the package prefix is 17 - 9 = 8 characters, com.foo., giving
    // com.foo.Bar.
    className = path.replace('/', '.').substring(0, path.length() - file.getName().length()) + className;

    if (classNames.add(className)) {
      log.trace("Found class: {} from {}", className, file);
    }
  }

  public boolean accept(File file) {
    return true;
  }

}
