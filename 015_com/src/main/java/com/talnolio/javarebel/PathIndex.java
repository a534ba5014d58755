package com.talnolio.javarebel;

/**
 * Index of paths.
 */
interface PathIndex {

  /**
   * Does a lookup of path in index.
   *
   * @return path status
   */
  PathStatus lookup(String path);

}
