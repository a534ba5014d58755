/*
 * Builds live sources for plain and exploded WAR directories, reports whether web libraries and
 * directory caching are enabled, and registers, replaces, dumps or removes sources by class loader
 * id or servlet context path.
 */
package com.talnolio.javarebel.internalsdk;

import java.io.File;
import java.io.PrintWriter;

/**
 * LiveRebel integration interface.
 */
public interface LiveSourceIntegration {

  boolean areWebLibrariesEnabled();

  boolean isDirCacheEnabled();

  LiveDirSource newDirSource(File dir);

  LiveWarSource newWarDirSource(File root);

  void dumpClassLoaderSource(String id, PrintWriter w);

  void updateClassLoaderSource(String id, LiveSource source);

  void removeClassLoaderSource(String id);

  void updateServletContextSource(String path, LiveWarSource source);
}
