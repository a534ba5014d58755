/*
 * Static source for an exploded web-app directory. It has root and WEB-INF/classes sources, plus,
 * when loadJars is set, one JarSource per jar found in WEB-INF/lib. The jar list is built in the
 * constructor only and never refreshed.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WarDirSource extends AbstractWarSource {
  
  private final DirRebelSource rootSource;
  private final DirRebelSource classesSource;
  private final List<JarSource> libSources;
  
  public WarDirSource(File rootDir) {
    // Defaults loadJars to the shared enabled flag.
    this(rootDir, enabled);
  }
  
  public WarDirSource(File rootDir, boolean loadJars) {
    rootSource = new DirRebelSource(rootDir);
    File webinfDir = new File(rootDir, "WEB-INF");
    File classesDir = new File(webinfDir, "classes");
    classesSource = new DirRebelSource(classesDir);
    libSources = new ArrayList<JarSource>();
    if (loadJars) {
      File libDir = new File(webinfDir, "lib");
      // A missing lib directory leaves the jar list empty.
      if (libDir.exists()) {
        File[] jars = libDir.listFiles(FileUtil.JAR_FILTER);
        for (int i = 0; i < jars.length; i++) {
          libSources.add(new JarSource(jars[i]));
        }
      }
    }
  }
  
  @Override
  public DirRebelSource getRootSource() {
    return rootSource;
  }
  
  @Override
  public DirRebelSource getWebinfClassesSource() {
    return classesSource;
  }
  
  @Override
  public Collection<JarSource> getJarSources() {
    // Returns the internal list itself, not a copy.
    return libSources;
  }

  public File getRootDir() {
    return rootSource.getDir();
  }
  
  @Override
  public String toString() {
    return "WAR Dir [" + getRootDir().getPath() + "]";
  }
  
  
}
