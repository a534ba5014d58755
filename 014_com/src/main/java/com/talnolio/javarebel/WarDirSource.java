/*
 * Describes an exploded web application directory. The directory itself serves web paths,
 * WEB-INF/classes serves classes, and, when requested, each jar in WEB-INF/lib serves as a
 * library, ahead of which the classes directory is searched.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Source for an exploded WAR directory.
 */
public class WarDirSource extends AbstractWarSource {

  private final AccessControlContext accessControl = AccessController.getContext();

  private final DirectoryRebelSource warDir;
  private final DirectoryRebelSource classesDir;
  private final List<JarSource> libs;

  public WarDirSource(File warDir) {
    this(warDir, false);
  }

  public WarDirSource(File dir, boolean checkLibs) {
    // The classes source is created even when WEB-INF/classes does not exist.
    warDir = new DirectoryRebelSource(dir);
    File webinf = new File(dir, "WEB-INF");
    File classesDir = new File(webinf, "classes");
    this.classesDir = new DirectoryRebelSource(classesDir);

    libs = new ArrayList<JarSource>();
    // Without checkLibs the library list stays empty, so class lookups only see WEB-INF/classes.
    // Jars are taken in the order listFiles returns them, which is not guaranteed, and jars added
    // after construction are not picked up.
    if (checkLibs) {
      File libDir = new File(webinf, "lib");
      if (FileUtils2.exists(libDir, accessControl)) {
        File[] files = libDir.listFiles(FileUtils2.jarFilter);
        for (int i = 0; i < files.length; i++) {
          libs.add(new JarSource(files[i]));
        }
      }
    }
  }

  @Override
  public DirectoryRebelSource getWarDirSource() {
    return warDir;
  }

  @Override
  public DirectoryRebelSource getClassesSource() {
    return classesDir;
  }

  @Override
  public Collection<JarSource> getLibSources() {
    return libs;
  }

  public File getDir2() {
    return warDir.getDir();
  }

  @Override
  public String toString() {
    return "WAR Dir [" + getDir2().getPath() + "]";
  }

}
