/*
 * Wraps another RebelSource so that it answers only for paths that begin with a fixed prefix,
 * passing the rest of the path with the prefix cut off to the wrapped source. Directory and
 * pattern queries go straight to the wrapped source, while file, jar, path-listing and
 * child-source queries throw UnsupportedOperationException.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * Prefixed rebel source is like a rebel source nested to different path under different classpath root.
 */
class PrefixedRebelSource implements RebelSource {

  final RebelSource source;
  final String prefix;
  /**
   * Prefix length kept so that each matching path can be cut with one substring call.
   */
  final int prefixLength;

  PrefixedRebelSource(RebelSource source, String prefix) {
    this.source = source;
    this.prefix = prefix;
    this.prefixLength = prefix.length();
  }

  @Override
  public String toString() {
    return new StringBuffer(prefix).append(" -> ").append(source.toString()).toString();
  }

  @Override
  public File getDir() {
    return source.getDir();
  }

  @Override
  public boolean isDir() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isJar() {
    throw new UnsupportedOperationException();
  }

  @Override
  public File getFile() {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean hasPatterns() {
    return source.hasPatterns();
  }

  /**
   * A path without the prefix comes back unchanged; with prefix "lib/" the path "lib/a.txt"
   * becomes "a.txt".
   */
  String stripPrefix(String path) {
    if (!path.startsWith(prefix)) {
      return path;
    } else {
      return path.substring(prefixLength);
    }
  }

  @Override
  public boolean acceptPath(String path) {
    // A path outside the prefix is rejected without asking the wrapped source.
    if (!path.startsWith(prefix)) {
      return false;
    }
    return source.acceptPath(path.substring(prefixLength));
  }

  @Override
  public Resource getLocalResource(String name) {
    // A name outside the prefix gives null here, and an empty array in getLocalResources, so
    // callers never reach the wrapped source with an unprefixed name.
    return name.startsWith(prefix) ? source.getLocalResource(name.substring(prefixLength)) : null;
  }

  @Override
  public Resource[] getLocalResources(String name) {
    return name.startsWith(prefix) ? source.getLocalResources(name.substring(prefixLength)) : new Resource[0];
  }

  @Override
  public Set<String> getAllPaths() {
    throw new UnsupportedOperationException();
  }

  @Override
  public RebelSource[] getSources() {
    throw new UnsupportedOperationException();
  }

}
