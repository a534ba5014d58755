/*
 * Source backed by an exploded application directory whose module archive names come from
 * ConfigReader. unpackTo copies the directory to a target and leaves out the directories named
 * after module archives. packFrom copies this directory into src. Then, for each module archive
 * that exists there as a file with a directory of the same base name beside it, it replaces the
 * file with a zip of that directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Oc4jEarDir extends Source {
  private final File dir;

  public Oc4jEarDir(File dir) {
    super();
    this.dir = dir;
  }

  private Set listModules() {
    return ConfigReader.getModuleNames(dir);
  }

  public void unpackTo(File dst) {
    Set modules = listModules();

    // With no modules listed, the whole tree is copied unfiltered.
    if (modules.isEmpty()) {
      DirectoryUtils.copy(dir, dst);
    } else {
      Set excludedNames = new HashSet();
      for (Iterator i = modules.iterator(); i.hasNext();) {
        String moduleName = (String) i.next();
        // Strips the last extension: ejb.jar gives ejb, and app.v2.war gives app.v2.
        excludedNames.add(StringUtils.removeSuffix(moduleName, "." + StringUtils.substringAfterLast(moduleName, ".")));
      }
      DirectoryUtils.copy(dir, dst, new ModuleNameFilter(this, excludedNames));
    }
  }

  public void packFrom(File src) {
    DirectoryUtils.copy(dir, src);

    // Now pack modules, too
    Set modules = listModules();
    for (Iterator i = modules.iterator(); i.hasNext();) {
      String moduleName = (String) i.next();
      File moduleFile = new File(src, moduleName);
      if (moduleFile.isFile()) {
        File moduleDir = new File(src, StringUtils.removeSuffix(moduleName, "." + StringUtils.substringAfterLast(moduleName, ".")));
        if (moduleDir.isDirectory()) {
          // The old archive is deleted before zipping; if the delete fails, a RuntimeException
          // stops the remaining modules.
          if (!moduleFile.delete()) {
            throw new RuntimeException("Could not delete '" + moduleFile + "'.");
          } else {
            try {
              FileOps.zipDirectory(moduleDir, moduleFile);
            } catch (IOException e) {
              // Zip failures are rethrown unchecked and end the loop after the old archive has
              // already been deleted.
              throw new RuntimeException(e);
            }
          }
        }
      }
    }
  }

  public String getPath() {
    return dir.getPath();
  }

  public String toString() {
    return "Oc4jEarDir '" + getPath() + "'";
  }
}
