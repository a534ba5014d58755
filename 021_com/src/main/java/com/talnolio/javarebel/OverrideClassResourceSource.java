package com.talnolio.javarebel;

import java.io.File;
import java.net.MalformedURLException;

import org.zeroturnaround.javarebel.ClassResource;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.support.FileClassResource;

/** {@link ClassResourceSource} that looks up class files in the override directories. */
public final class OverrideClassResourceSource implements ClassResourceSource {

  /**
   * Holds no state. Each lookup reads the override directories (rebel.dirs) afresh.
   */
  private static final OverrideClassResourceSource INSTANCE = new OverrideClassResourceSource();

  public static OverrideClassResourceSource getInstance() {
    return INSTANCE;
  }

  /* (non-Javadoc)
   * @see org.zeroturnaround.javarebel.ClassResourceSource#getClassResource(java.lang.String) */
  public ClassResource getClassResource(String classname) {
    File classFile;
    try {
      File[] monitoredDirs = OverrideSources.getOverrideDirs();
      if (monitoredDirs != null) {

        // Directories are searched in array order, and the first existing file wins. For example,
        // "a.b.C" is looked up as "a/b/C.class" in each directory.
        for (int i = 0; i < monitoredDirs.length; i++) {
          File dir = monitoredDirs[i];
          classFile = new File(dir, classname.replace('.', '/') + ".class");
          if (classFile.exists()) {
            RebelLogger.log("Override classfile '" + classFile + "' found for class '" + classname
                + ".");
            return new FileClassResource(classFile.toURI().toURL());
          }
        }
      }
    }
    catch (MalformedURLException e) {
      throw RebelUtils.logAndRethrow(e);
    }
    // Returns null when no directories are set or none holds the class file.
    return null;
  }

  /**
   * The override directories are only searched for class files.
   */
  public org.zeroturnaround.javarebel.Resource getLocalResource(String name) {
    return null;
  }

  public org.zeroturnaround.javarebel.Resource[] getLocalResources(String name) {
    return null;
  }
}
