package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Finds and reads the liverebel.xml of an application directory or archive.
 */
public class ConfigReader {
  /** Where liverebel.xml stands: WEB-INF/classes in a WAR, the root otherwise. */
  private static final String[] LOCATIONS = { "liverebel.xml", "WEB-INF/classes/liverebel.xml" };

  /** "EAR" with META-INF/application.xml, "WAR" with WEB-INF, else "JAR". */
  public static String getType(File app) {
    if (exists(app, "META-INF/application.xml")) return "EAR";
    if (exists(app, "WEB-INF/")) return "WAR";
    return "JAR";
  }

  /** Null when the application has no liverebel.xml or it cannot be read; failures are logged. */
  public static ParsedApplication read(File app) {
    for (int i = 0; i < LOCATIONS.length; i++) {
      try {
        byte[] bytes = bytes(app, LOCATIONS[i]);
        if (bytes != null) return ParsedApplication.parse(bytes);
      } catch (Exception e) {
        LoggerFactory.getInstance().log("Could not read " + LOCATIONS[i] + " of '" + app + "':");
        LoggerFactory.getInstance().error(e);
        return null;
      }
    }
    return null;
  }

  /**
   * The module paths that the EAR directory's META-INF/application.xml lists; empty without one.
   */
  public static Set getModuleNames(File ear) {
    final Set names = new LinkedHashSet();
    File xml = new File(ear, "META-INF/application.xml");
    if (!xml.isFile()) return names;
    ConfigParser.parse(RebelFileUtil.openInputStream(xml), new MessageSink() {
      public void logWarn(String m) {
      }

      public void logInfo(String m) {
      }

      public void logError(String m) {
        names.add(m);
      }

      public void logDebug(String m) {
        names.add(m);
      }

      public void logWithContext(String path, String contextRoot) {
        names.add(path);
      }
    });
    return names;
  }

  private static boolean exists(File app, String path) {
    if (app.isDirectory()) return new File(app, path).exists();
    try {
      ZipFile zip = new ZipFile(app);
      try {
        return zip.getEntry(path) != null;
      } finally {
        zip.close();
      }
    } catch (Exception e) {
      return false;
    }
  }

  private static byte[] bytes(File app, String path) throws Exception {
    if (app.isDirectory()) {
      File f = new File(app, path);
      if (!f.isFile()) return null;
      InputStream in = new FileInputStream(f);
      try {
        return IOUtils.toByteArray(in);
      } finally {
        in.close();
      }
    }
    if (!app.isFile()) return null;
    ZipFile zip = new ZipFile(app);
    try {
      ZipEntry entry = zip.getEntry(path);
      return entry == null ? null : IOUtils.toByteArray(zip.getInputStream(entry));
    } finally {
      zip.close();
    }
  }
}
