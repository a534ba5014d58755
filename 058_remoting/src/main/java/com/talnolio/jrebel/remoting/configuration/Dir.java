package com.talnolio.jrebel.remoting.configuration;

import com.talnolio.jrebel.remoting.io.ResType;
import com.talnolio.jrebel.support.resource.virtual.pattern.AntPathPattern;

import java.io.File;

/**
 * A local directory of rebel.xml whose files are uploaded: a classpath dir, or a web dir under the
 * target of its link.
 */
public class Dir {
  public final File file;
  public final AntPathPattern filter;
  /** The path of the directory relative to the project root, as rebel.xml names it. */
  public final String relativePath;
  public final ResType type;
  /** The web target prefix, "" for classpath dirs. */
  public final String target;

  public Dir(File file, AntPathPattern filter, String relativePath, ResType type, String target) {
    this.file = file;
    this.filter = filter;
    this.relativePath = relativePath;
    this.type = type;
    this.target = target == null ? "" : target;
  }

  public String getAbsolutePath() {
    return file.getAbsolutePath();
  }

  /**
   * The "/"-separated path of the file inside this directory, or null when the file lies outside it
   * or the include/exclude patterns leave it out.
   */
  public String getManagedPath(File f) {
    String root = file.getAbsolutePath();
    String path = f.getAbsolutePath();
    if (!path.startsWith(root) || path.length() == root.length() || path.charAt(root.length()) != File.separatorChar) {
      return null;
    }
    String rel = path.substring(root.length() + 1).replace(File.separatorChar, '/');
    return filter == null || filter.matches(rel) ? rel : null;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Dir)) return false;
    Dir d = (Dir) o;
    return file.equals(d.file) && type == d.type && target.equals(d.target);
  }

  @Override
  public int hashCode() {
    return 31 * (31 * file.hashCode() + type.hashCode()) + target.hashCode();
  }

  @Override
  public String toString() {
    return "Dir [" + file + ", " + type + (target.isEmpty() ? "" : ", " + target) + "]";
  }
}
