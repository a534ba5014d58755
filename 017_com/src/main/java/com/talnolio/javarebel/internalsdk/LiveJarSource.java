/*
 * Describes a JAR, its directory, and an untyped cache that can be built for a directory.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.File;

/**
 * LiveRebel functionality interface.
 */
public interface LiveJarSource {

  File getJar();

  File getDir();

  Object getCache();

  void setCache(Object cache);

  Object createCache(File dir);
}
