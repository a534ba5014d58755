package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.LiveDirSource;
import com.talnolio.javarebel.internalsdk.LiveJarSource;
import com.talnolio.javarebel.internalsdk.LiveWarSource;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * Exploded WAR directory whose jar list is supplied through setJars rather than scanned from
 * WEB-INF/lib.
 */
public class LiveWarDirSource extends AbstractWarSource implements LiveWarSource {
  
  private final DirSource rootSource;
  private final DirSource webinfClassesSource;
  /**
   * Volatile so that a list replaced by setJars is seen by threads doing lookups. It is empty
   * until set.
   */
  private volatile Collection jars = Collections.EMPTY_LIST;
  
  /**
   * Classes come from rootDir/WEB-INF/classes. Neither directory is checked for existence.
   */
  public LiveWarDirSource(File rootDir) {
    rootSource = new DirSource(rootDir);
    File webinfDir = new File(rootDir, "WEB-INF");
    File classesDir = new File(webinfDir, "classes");
    webinfClassesSource = new DirSource(classesDir);
  }
  
  public DirSource getRootDirSource() {
    return rootSource;
  }
  
  public DirSource getWebinfDirSource() {
    return webinfClassesSource;
  }
  
  public DirSource getRootFolder() {
    return rootSource;
  }
  
  public DirSource getWebinfFolder() {
    return webinfClassesSource;
  }
  
  @Override
  protected Collection getJarSources() {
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
   * Replaces the whole collection, which is kept by reference and not copied.
   */
  public void setJars(Collection jarSources) {
    this.jars = jarSources;
  }
  
  public LiveJarSource newJarSource(File rootPath, File extractedDir) {
    return new LiveJarSourceImpl(rootPath, extractedDir);
  }

  /**
   * The four overrides below return the same two DirSource instances as the getters above.
   */
  @Override
  public DirRebelSource getWebinfClassesSource() {
    return getWebinfFolder();
  }

  @Override
  public DirRebelSource getRootSource() {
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
