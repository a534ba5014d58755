/*
 * Classifies an application, given as a directory or an archive file, as EAR, WAR, JAR or ZIP, and
 * reads its liverebel.xml configuration. Type detection checks marker entries in a fixed order,
 * then the file name, then an optional hint, and falls back to ZIP. Config lookup uses the
 * detected type to pick the entry path. For EARs, module URIs parsed from META-INF/application.xml
 * are opened as nested archives so that duplicate configured names can be rejected.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ApplicationArchive {
  private static final Logger LOG = LoggerFactory.getLogger(ApplicationArchive.class);

  public static final String JAR_TYPE = "JAR";
  public static final String WAR_TYPE = "WAR";
  public static final String EAR_TYPE = "EAR";
  public static final String ZIP_TYPE = "ZIP";


  public static final String LIVEREBEL_NAME = "liverebel";

  private static final String META_INF_DIR = "META-INF";
  private static final String WEB_INF_DIR = "WEB-INF";
  private static final String CLASSES_DIR = "classes";
  public static final String WEB_INF_CLASSES_PREFIX = WEB_INF_DIR + "/" + CLASSES_DIR + "/";

  public static final String LIVEREBEL_PREFIX = LIVEREBEL_NAME + "/";
  public static final String META_INF_PREFIX = META_INF_DIR + "/";

  /**
   * Any one of these entries marks an archive as a WAR, so a WAR that has only a bare WEB-INF/
   * entry or only a classes-level liverebel.xml, with no web.xml, is still recognized.
   */
  private static final String[] CONFIG_PATHS = {
      WEB_INF_DIR + "/",
      WEB_INF_DIR + "/web.xml",
      WEB_INF_CLASSES_PREFIX + "liverebel.xml"
  };

  public static ApplicationType detectType(File app) {
    return detectTypeWithHint(app, null);
  }

  /**
   * Contents and the file name take precedence over the hint, which is only consulted when both
   * yield nothing; for example, a WAR-shaped archive passed with hint "jar" stays a WAR.
   */
  public static ApplicationType detectTypeWithHint(File app, String typeHint) {
    ApplicationType type = detectTypeFromContents(app);
    if (type != null) {
      return type;
    }

    type = typeFromName(typeHint);
    if (type != null) {
      return type;
    }

    return ApplicationType.ZIP;
  }

  /**
   * Checks run EAR, then WAR, then JAR because EARs and WARs usually also carry a MANIFEST.MF;
   * checking the manifest first would misclassify them as JAR. Returns null when nothing matches,
   * letting the caller try the hint.
   */
  protected static ApplicationType detectTypeFromContents(File app) {
    if (app == null) {
      throw new IllegalArgumentException("Application must be provided.");
    }

    if (!app.exists()) {
      throw new IllegalArgumentException("Application not found: " + app);
    }

    // For directories, a WAR needs WEB-INF to exist as a directory, while for archives any entry
    // in CONFIG_PATHS is enough.
    if (app.isDirectory()) {
      File earConfig = new File(new File(app, META_INF_DIR), "application.xml");
      if (earConfig.isFile()) {
        return ApplicationType.EAR;
      }
      File webDir = new File(app, WEB_INF_DIR);
      if (webDir.isDirectory()) {
        return ApplicationType.WAR;
      }
      File manifest = new File(new File(app, META_INF_DIR), "MANIFEST.MF");
      if (manifest.isFile()) {
        return ApplicationType.JAR;
      }
    } else {
      if (JarWalker.hasEntry(app, META_INF_DIR + "/application.xml")) {
        return ApplicationType.EAR;
      }
      if (JarWalker.hasAnyEntry(app, CONFIG_PATHS)) {
        return ApplicationType.WAR;
      }
      if (JarWalker.hasEntry(app, META_INF_DIR + "/MANIFEST.MF")) {
        return ApplicationType.JAR;
      }
    }

    return detectTypeFromName(app);
  }

  private static ApplicationType detectTypeFromName(File app) {
    return typeFromName(app.getName());
  }

  /**
   * Compares the trimmed text, as a whole and ignoring case, with the enum names: " war " gives
   * WAR, but a name like "app.war" gives null. ZIP is never returned from here.
   */
  private static ApplicationType typeFromName(String typeHint) {
    if (typeHint == null) {
      return null;
    }

    String hint = StringUtils.trim(typeHint);
    if (ApplicationType.EAR.name().equalsIgnoreCase(hint)) {
      return ApplicationType.EAR;
    }
    if (ApplicationType.WAR.name().equalsIgnoreCase(hint)) {
      return ApplicationType.WAR;
    }
    if (ApplicationType.JAR.name().equalsIgnoreCase(hint)) {
      return ApplicationType.JAR;
    }
    return null;
  }

  /**
   * Module URIs are collected in document order, and a repeated URI is kept once.
   */
  public static Set<String> listEarModules(File app) {
    if (app == null) {
      throw new IllegalArgumentException("Application must be provided.");
    }

    if (!app.exists()) {
      throw new IllegalArgumentException("Application not found: " + app);
    }

    byte[] data = readEntryBytes(app, META_INF_PREFIX + "application.xml");
    if (data == null) {
      throw new IllegalArgumentException("application.xml not found in '" + app + "'.");
    }
    Set<String> urls = new LinkedHashSet<String>();
    XmlParser.parse(data, new EarModuleHandler(urls));
    return urls;
  }

  public static ArchiveConfig readConfig(File app) {
    return readConfigFromPath(app, null);
  }

  public static ArchiveConfig readConfigFromPath(File app, String basePath) {
    byte[] b = readConfigBytesFromPath(app, basePath);
    if (b == null) {
      return null;
    }
    return ArchiveConfig.fromBytes(b);
  }

  public static ArchiveConfig readConfigFromStream(ZipInputStream input) {
    byte[] b = readConfigBytesFromStream(input);
    if (b == null) {
      return null;
    }
    return ArchiveConfig.fromBytes(b);
  }

  public static byte[] readConfigBytes(File app) {
    return readConfigBytesFromPath(app, null);
  }

  public static byte[] readConfigBytesFromPath(File app, String basePath) {
    if (app == null) {
      throw new IllegalArgumentException("Application must be provided.");
    }

    if (!app.exists()) {
      throw new IllegalArgumentException("Application not found: " + app);
    }

    // A trailing slash is added only when missing, so "inner" and "inner/" both become "inner/",
    // and null means the archive root.
    String prefix = "";
    if (basePath != null) {
      prefix = basePath + (basePath.endsWith("/") ? "" : "/");
    }

    // The type comes from the whole app, not from the subtree at basePath.
    ApplicationType type = detectType(app);
    if (ApplicationType.WAR == type) {
      return readEntryBytes(app, prefix + WEB_INF_CLASSES_PREFIX + "liverebel.xml");
    }

    // ZIP tries liverebel/liverebel.xml before the root file. EAR and JAR only look at the root.
    if (ApplicationType.ZIP == type) {
      byte[] content = readEntryBytes(app, prefix + LIVEREBEL_PREFIX + "liverebel.xml");
      if (content != null) {
        return content;
      }
      return readEntryBytes(app, prefix + "liverebel.xml");
    }
    return readEntryBytes(app, prefix + "liverebel.xml");
  }

  /**
   * Returns the first entry, in stream order, that matches either path, leaving the stream
   * positioned inside that entry. Returns null if neither appears. IOException is rethrown
   * unchecked.
   */
  public static byte[] readConfigBytesFromStream(ZipInputStream input) {
    if (input == null) {
      throw new IllegalArgumentException("Application must be provided.");
    }

    byte[] data = null;
    String configPath1 = "liverebel.xml";
    String configPath2 = WEB_INF_CLASSES_PREFIX + "liverebel.xml";
    try {
      ZipEntry entry;
      while ((entry = input.getNextEntry()) != null) {
        if (configPath1.equals(entry.getName()) || configPath2.equals(entry.getName())) {
          return StreamUtil.readFully(input);
        }
        input.closeEntry();
      }
    } catch (IOException e) {
      throw ExceptionUtils.unchecked(e);
    }
    return data;
  }

  /**
   * The EAR's own configured name seeds the set, so a module reusing it also fails. Modules absent
   * from the archive, with size 0, or with an unknown size of -1 are skipped, as are modules
   * without config. Opening app as a ZipFile requires an archive file here, not a directory.
   */
  public static void validateEarModules(File app) throws IOException {
    Set<String> listEarModules = listEarModules(app);
    Set<String> moduleList = new LinkedHashSet<String>();
    ArchiveConfig earConfig = readConfig(app);
    if (earConfig != null) {
      moduleList.add(earConfig.getName());
    }
    ZipFile file = null;
    try {
      file = new ZipFile(app);
      for (String module : listEarModules) {
        ZipEntry entry = file.getEntry(module);
        if (entry != null && entry.getSize() > 0) {
          ZipInputStream in = null;
          ArchiveConfig config = null;
          try {
            in = new ZipInputStream(new BufferedInputStream(file.getInputStream(entry)));
            // Each module is read as a nested archive through a stream, so only a root or
            // WEB-INF/classes liverebel.xml is seen.
            config = readConfigFromStream(in);
          } finally {
            StreamUtil.closeQuietly(in);
          }

          if (config != null) {
            String name = config.getName();
            if (moduleList.contains(name)) {
              throw new IllegalArgumentException("EAR module name in liverebel.xml overlaps with existing module: " + module);
            }
            moduleList.add(name);
          }
        }
      }
    } finally {
      if (file != null) {
        file.close();
      }
    }
  }

  /**
   * Returns null when the entry is absent, which every caller treats as "not found". For
   * directories, '/' is mapped to the platform separator, and read failures are wrapped unchecked.
   */
  private static byte[] readEntryBytes(File app, String path) {
    byte[] data = null;
    if (app.isDirectory()) {
      File file = new File(app, path.replace('/', File.separatorChar));
      LOG.debug("Checking {}", file);
      if (file.exists()) {
        try {
          data = FileUtils2.readBytes(file);
        } catch (IOException e) {
          throw ExceptionUtils.wrap(e);
        }
      }
    } else {
      LOG.debug("Looking for {} at {}", path, app);
      data = JarWalker.readEntry(app, path);
    }
    return data;
  }

  public static String normalizePath(String path) {
    return PathUtils.normalize(path);
  }
}
