/*
 * Builds the three parts that AbstractWarSource combines from an exploded web application
 * directory. The directory itself is the primary source and WEB-INF/classes is the classes source.
 * When libraries are requested, each file in WEB-INF/lib that the jar filter matches becomes a
 * JarSource. Everything is fixed at construction, so jars added later are not seen.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 *
 * Resource source for an exploded WAR directory.
 * Contains its WEB-INF/classes and, optionally, the jar files in WEB-INF/lib.
 *
 */
public class WarDirSource extends AbstractWarSource {

    private final AccessControlContext accessContext = AccessController.getContext();

  private final DirRebelSource primary;
  private final DirRebelSource classes;
  private final List libs;

  public WarDirSource(File dir, boolean libIncluded){
    this.primary = new DirRebelSource(dir);
    File webInf = new File(dir, "WEB-INF");
    File classesDir = new File(webInf, "classes");
    // Created even when the classes directory does not exist.
    this.classes = new DirRebelSource(classesDir);
    this.libs = new ArrayList();
    // When false the library list stays empty, so local lookups search only the classes directory.
    if(libIncluded){
      File libDir = new File(webInf, "lib");
      if(FileUtil.exists(libDir, accessContext)){
        // listFiles gives no guaranteed order, and the order found here sets the lookup precedence
        // among jars.
        File[] jars = libDir.listFiles(FileUtil.jarFilter);
        for(int i = 0; i < jars.length; i++){
          libs.add(new JarSource(jars[i]));
        }
      }
    }
  }

  public DirRebelSource getPrimary(){
    return this.primary;
  }

  public DirRebelSource getClassesSource(){
    return this.classes;
  }

  public Collection getLibSources(){
    return this.libs;
  }

  public File getDir2(){
    return primary.getDir();
  }

  public String toString(){
    return new StringBuffer().append("WAR Dir [").append(this.getDir2().getPath()).append("]").toString();
  }

}
