/*
 * Read-only view of a slash-separated path hierarchy: every path, and the direct children of any
 * path.
 */
package com.talnolio.javarebel;

import java.util.Set;

public abstract interface PathTree2 {
  public static final char SEPARATOR = '/';
  public static final String SEPARATOR_STRING = Character.toString('/');
  public static final String EMPTY_PATH = "";

  public abstract Set<String> getAllPaths();

  public abstract Set<String> getSubPaths(String path);
}
