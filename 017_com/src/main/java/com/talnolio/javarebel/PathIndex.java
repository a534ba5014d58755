package com.talnolio.javarebel;

import java.util.Set;

/**
 * Read access to indexed paths: all of them, or those under a prefix.
 */
public interface PathIndex {

  Set getAllPaths();

  Set findPaths(String prefix);

}
