/*
 * A live source backed by a directory, whose cached set can be read and replaced.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.File;
import java.util.Set;

/**
 * LiveRebel functionality interface.
 */
public interface LiveDirSource extends LiveSource {

  File getDir();

  Set getCache();

  void setCache(Set cache);
}
