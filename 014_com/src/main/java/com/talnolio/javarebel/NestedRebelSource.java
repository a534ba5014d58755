/*
 * Wraps another RebelSource so that it answers only for paths that start with a fixed prefix,
 * handing the rest of the path to the wrapped source. Directory and pattern queries are delegated
 * to the wrapped source, every other RebelSource query throws UnsupportedOperationException, and
 * stripPrefix lets callers map a prefixed path back into the wrapped source's directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;

class NestedRebelSource implements RebelSource {

  final RebelSource parent;

  final String prefix;

  /**
   * Cached so acceptPath and stripPrefix can cut the prefix without measuring it on each call.
   */
  final int prefixLength;

  NestedRebelSource(RebelSource parent, String prefix) {
    super();
    this.parent = parent;
    this.prefix = prefix;
    this.prefixLength = prefix.length();
  }

  @Override
  public String toString() {
    // Renders as "prefix -> parent", which makes nested sources readable in scan logs.
    return new StringBuffer(prefix).append(" -> ").append(parent.toString()).toString();
  }

  /**
   * Example: with prefix "lib/" the path "lib/com/A.class" is checked by the parent as
   * "com/A.class", while "com/A.class" is rejected without asking the parent.
   */
  public boolean acceptPath(String path) {
    if (!path.startsWith(prefix)) {
      return false;
    }
    return parent.acceptPath(path.substring(prefixLength));
  }

  public File getDir() {
    return parent.getDir();
  }

  public File getFile() {
    throw new UnsupportedOperationException();
  }

  public boolean hasPatterns() {
    return parent.hasPatterns();
  }

  public boolean isDir() {
    throw new UnsupportedOperationException();
  }

  public boolean isJar() {
    throw new UnsupportedOperationException();
  }

  public Set<String> getAllPaths() {
    throw new UnsupportedOperationException();
  }

  public RebelSource[] getSources() {
    throw new UnsupportedOperationException();
  }

  public Resource getLocalResource(String name) {
    throw new UnsupportedOperationException();
  }

  public Resource[] getLocalResources(String name) {
    throw new UnsupportedOperationException();
  }

  /**
   * Unlike acceptPath, a path without the prefix is returned unchanged instead of being rejected.
   */
  String stripPrefix(String path) {
    if (!path.startsWith(prefix)) {
      return path;
    }
    return path.substring(prefixLength);
  }

}
