/*
 * Live web-app source backed by an exploded directory. The root source covers the directory and
 * the classes source covers WEB-INF/classes beneath it; both are built once in the constructor.
 * The jar collection starts empty and is replaced as a whole through setJars, and the volatile
 * field lets other threads see the new collection. Several getters return the same two directory
 * sources under different names.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LiveDirSource;
import com.talnolio.javarebel.internalsdk.LiveJarSource;
import com.talnolio.javarebel.internalsdk.LiveWarSource;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public class LiveWarDirSource extends AbstractWebSource implements LiveWarSource {
  
  private final DirectorySource2 rootSource;
  private final DirectorySource2 webinfClassesSource;
  /**
   * Starts as the immutable empty list; setJars replaces the collection rather than changing it.
   */
  private volatile Collection<JarSource2> jars = Collections.emptyList();
  
  public LiveWarDirSource(File rootDir) {
    rootSource = new DirectorySource2(rootDir);
    File webinfDir = new File(rootDir, "WEB-INF");
    File classesDir = new File(webinfDir, "classes");
    webinfClassesSource = new DirectorySource2(classesDir);
  }
  
  public DirectorySource2 getRootDirSource() {
    return rootSource;
  }
  
  public DirectorySource2 getWebinfDirSource() {
    return webinfClassesSource;
  }
  
  public DirectorySource2 getRootFolder() {
    return rootSource;
  }
  
  public DirectorySource2 getWebinfFolder() {
    return webinfClassesSource;
  }
  
  @Override
  protected Collection<JarSource2> getLibSources() {
    return jars;
  }
  
  public File getDir() {
    return rootSource.getDir();
  }
  
  @Override
  public String toString() {
    return "Live WAR Dir [" + getDir().getPath() + "] " + jars;
  }
  
  /**
   * The raw parameter is stored as given, and getLibSources then returns it as a collection of
   * JarSource2.
   */
  public void setJars(Collection jarSources) {
    this.jars = jarSources;
  }
  
  /**
   * Builds a JarSource2 for a jar path and its extracted directory. The new source is not added to
   * jars.
   */
  public LiveJarSource newJarSource(File rootPath, File extractedDir) {
    return new JarSource2(rootPath, extractedDir);
  }

  /**
   * The four overrides below return the same two DirectorySource2 instances as the getters above.
   */
  @Override
  public DirectorySource2 getClassesSource() {
    return getWebinfFolder();
  }

  @Override
  public DirectorySource2 getBaseSource() {
    return getRootFolder();
  }

  @Override
  public LiveDirSource getWebinfClasses() {
    return getWebinfFolder();
  }

  @Override
  public LiveDirSource getRoot() {
    return getRootFolder();
  }
  
}
