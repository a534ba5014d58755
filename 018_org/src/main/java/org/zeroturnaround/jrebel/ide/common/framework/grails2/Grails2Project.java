/*
 * Recognizes a Grails 2 project directory by its grails-app/conf/BuildConfig.groovy file and
 * answers two questions about it: whether the root holds a plugin descriptor, and where compiled
 * classes go. getInstance is the only way to obtain an instance and returns null for anything that
 * is not such a directory. The classes directory is read from BuildConfig.groovy on each call,
 * with target/classes as the fallback.
 */
package org.zeroturnaround.jrebel.ide.common.framework.grails2;

import java.io.File;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.common.util.IdeStringUtils;

public class Grails2Project {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(Grails2Project.class);
  private final File root;
  private final File buildConfigGroovy;

  public static Grails2Project getInstance(File path) {
    if (path != null && path.isDirectory()) {
      String buildConfigGroovyPath = path.getAbsolutePath() + File.separator + "grails-app" + File.separator + "conf" + File.separator + "BuildConfig.groovy";
      File buildConfigGroovyFile = new File(buildConfigGroovyPath);
      if (buildConfigGroovyFile.exists() && buildConfigGroovyFile.isFile()) {
        return new Grails2Project(path, buildConfigGroovyFile);
      }
    }
    return null;
  }

  private Grails2Project(File root, File buildConfigGroovy) {
    this.root = root;
    this.buildConfigGroovy = buildConfigGroovy;
  }

  public boolean isUserPlugin() {
    File[] rootFiles = root.listFiles();
    if (rootFiles != null) {
      for (File file : rootFiles) {
        // Only top-level regular files are checked; subdirectories are not searched.
        if (file.exists() && !file.isDirectory() && file.getName().endsWith("GrailsPlugin.groovy")) {
          return true;
        }
      }
    }
    return false;
  }

  public File getClassesDirectory() {
    // A configured value such as " build/classes " is trimmed and joined to the root, giving
    // root/build/classes; when the setting is absent or unreadable, root/target/classes is used.
    String path = getBuildConfParameter("grails.project.class.dir");
    if (path != null) {
      path = root.getAbsolutePath() + File.separator + path.trim();
    } else {
      path = root.getAbsolutePath() + File.separator + "target" + File.separator + "classes";
    }
    return new File(path);
  }

  private String getBuildConfParameter(String property) {
    // The file is reread on every call; any read or parse exception is logged and becomes null,
    // which getClassesDirectory treats as not configured.
    try {
      String fileBody = FileUtils.readFileToString(buildConfigGroovy);
      return IdeStringUtils.unquoteString(IdeStringUtils.extractSingleStringGroovyParameterValue(fileBody, property));
    } catch (Exception e) {
      log.error(e);
    }
    return null;
  }
}
