/*
 * Turns source requests into concrete directory and WAR source objects and stores sources in the
 * class loader and servlet context registries.
 */
package com.talnolio.javarebel.internalsdk;

import com.talnolio.javarebel.ClassLoaderRegistry;
import com.talnolio.javarebel.ClassLoaderSource;
import com.talnolio.javarebel.DirSourceImpl;
import com.talnolio.javarebel.RebelProductInfo;
import com.talnolio.javarebel.ServletContextRegistry;
import com.talnolio.javarebel.VirtualSource;
import com.talnolio.javarebel.VirtualSourceWrapper;
import com.talnolio.javarebel.WarSourceImpl;

import java.io.File;
import java.io.PrintWriter;

/**
 * LiveRebel Source Integration implementation.
 */
public class LiveSourceIntegrationImpl implements LiveSourceIntegration {

  /**
   * True exactly when the product's disabled flag is false.
   */
  public boolean areWebLibrariesEnabled() {
    return !RebelProductInfo.areWebLibrariesDisabled();
  }

  public boolean isDirCacheEnabled() {
    return RebelProductInfo.isDirCacheEnabled();
  }

  public LiveDirSource newDirSource(File dir) {
    return new DirSourceImpl(dir);
  }

  public LiveWarSource newWarDirSource(File root) {
    return new WarSourceImpl(root);
  }

  /**
   * The source is printed through its toString form by PrintWriter.
   */
  public void dumpClassLoaderSource(String id, PrintWriter w) {
    ClassLoaderSource res = findClassLoaderSource(id);
    w.print("Class Resource Source: ");
    w.println(res);
  }

  private ClassLoaderSource findClassLoaderSource(String id) {
    return ClassLoaderRegistry.findSource(id);
  }

  /**
   * Only ClassLoaderSource instances are accepted; any other LiveSource fails here with a
   * ClassCastException before the registry is touched.
   */
  public void updateClassLoaderSource(String id, LiveSource source) {
    ClassLoaderRegistry.updateSource(id, (ClassLoaderSource) source);
  }

  public void removeClassLoaderSource(String id) {
    ClassLoaderRegistry.removeSource(id);
  }

  /**
   * The WAR source must also be a VirtualSource. It is wrapped before storage, so the registry
   * holds the wrapper rather than the object passed in.
   */
  public void updateServletContextSource(String path, LiveWarSource source) {
    ServletContextRegistry.updateSource(path, new VirtualSourceWrapper((VirtualSource) source));
  }
}
