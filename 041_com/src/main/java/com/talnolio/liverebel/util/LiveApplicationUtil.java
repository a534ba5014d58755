/*
 * Classifies an application file or directory as JAR, WAR, EAR or ZIP, and finds and parses its
 * liverebel.xml. The type is taken first from marker entries, then from names, and falls back to
 * ZIP. The descriptor lookup then uses that type to choose which entry path to read. getEntry
 * serves every read, from exploded directories and archives alike. For EARs, application.xml
 * supplies the module paths, and checkEarModuleLiveRebelXml rejects an EAR in which modules share
 * an application id.
 */
package com.talnolio.liverebel.util;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.javarebel.ba;
import com.talnolio.javarebel.cF;
import com.talnolio.javarebel.cG;
import com.talnolio.javarebel.cH;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.zeroturnaround.zip.ZipUtil;

public class LiveApplicationUtil {

  private static final Logger log = LoggerFactory.getLogger(LiveApplicationUtil.class);

  // Supported application types
  public static final String TYPE_JAR = "JAR";
  public static final String TYPE_WAR = "WAR";
  public static final String TYPE_EAR = "EAR";
  public static final String TYPE_ZIP = "ZIP";

  public static final String LIVEREBEL_DIRECTORY = "liverebel";

  // Archive constants
  private static final String META_INF = "META-INF";
  private static final String WEB_INF = "WEB-INF";
  private static final String CLASSES = "classes";
  public static final String WEB_INF_CLASSES_PREFIX = WEB_INF + '/' + CLASSES + '/';
  public static final String LIVEREBEL_PREFIX = LIVEREBEL_DIRECTORY + '/';
  public static final String META_INF_PREFIX = META_INF + '/';
  // Entries any of which marks an archive as a WAR
  private static final String[] WAR_ARCHIVE_ENTRIES = new String[] {
    WEB_INF + '/',
    WEB_INF + "/web.xml",
    WEB_INF_CLASSES_PREFIX + "liverebel.xml" };

  /**
   * Without a separate name, the result comes from the archive contents or the file's own name,
   * otherwise ZIP.
   */
  public static ApplicationType findApplicationType(File file) {
    return findApplicationType(file, null);
  }

  /**
   * Checks marker entries or the file's own name first, then fileName, then falls back to ZIP, so
   * the result is never null.
   */
  public static ApplicationType findApplicationType(File app, String fileName) {
    ApplicationType type = findJavaArchiveType(app);
    if (type != null) {
      return type;
    }
    type = findApplicationTypeByExtension(fileName);
    if (type != null) {
      return type;
    }
    return ApplicationType.ZIP;
  }

  /**
   * Find if file is an archive supported by JRebel.
   *
   * @param app application archive file to check
   * @return one of the ApplicationType enumerated or null if not a java archive.
   */
  protected static ApplicationType findJavaArchiveType(File app) {
    if (app == null) {
      throw new IllegalArgumentException("Application must be provided.");
    }
    if (!app.exists()) {
      throw new IllegalArgumentException("Application not found: " + app);
    }
    // Order matters: application.xml is tested before WEB-INF, so an exploded EAR that also has a
    // WEB-INF directory is an EAR, and a WAR that has a manifest is still a WAR.
    if (app.isDirectory()) {
      if (new File(new File(app, META_INF), "application.xml").isFile()) {
        return ApplicationType.EAR;
      } else if (new File(app, WEB_INF).isDirectory()) {
        return ApplicationType.WAR;
      } else if (new File(new File(app, META_INF), "MANIFEST.MF").isFile()) {
        return ApplicationType.JAR;
      }
    } else {
      // Archives use the same precedence; any one of the WAR_ARCHIVE_ENTRIES, such as
      // WEB-INF/web.xml alone, is enough for WAR.
      if (ZipUtil.containsEntry(app, "META-INF/application.xml")) {
        return ApplicationType.EAR;
      } else if (ZipUtil.containsAnyEntry(app, WAR_ARCHIVE_ENTRIES)) {
        return ApplicationType.WAR;
      } else if (ZipUtil.containsEntry(app, "META-INF/MANIFEST.MF")) {
        return ApplicationType.JAR;
      }
    }
    // With no marker found, the file's own name decides; null here lets the caller try the
    // separate name.
    return findApplicationTypeByExtension(app);
  }

  private static ApplicationType findApplicationTypeByExtension(File file) {
    return findApplicationTypeByExtension(file.getName());
  }

  private static ApplicationType findApplicationTypeByExtension(String fileName) {
    if (fileName == null) {
      return null;
    }
    fileName = cG.a_2(fileName);
    // Compares cG.a_2 of the name, ignoring case, against EAR, WAR and JAR only; ZIP is never
    // returned here, so unmatched names give null.
    if (ApplicationType.EAR.name().equalsIgnoreCase(fileName)) {
      return ApplicationType.EAR;
    }
    if (ApplicationType.WAR.name().equalsIgnoreCase(fileName)) {
      return ApplicationType.WAR;
    }
    if (ApplicationType.JAR.name().equalsIgnoreCase(fileName)) {
      return ApplicationType.JAR;
    }
    return null;
  }

  /**
   * Find module file names in application.xml
   *
   * @param ear file to parse
   * @return list of module names defined in application.xml.
   */
  public static Set findEarModulePaths(File ear) {
    if (ear == null) {
      throw new IllegalArgumentException("Application must be provided.");
    }
    if (!ear.exists()) {
      throw new IllegalArgumentException("Application not found: " + ear);
    }
    final String extractedName = "application.xml";
    byte[] descriptor = getEntry(ear, "META-INF/" + extractedName);
    // Unlike the type checks, a missing application.xml is an error rather than null.
    if (descriptor == null) {
      throw new IllegalArgumentException(extractedName + " not found in '" + ear + "'.");
    }
    Set modules = new LinkedHashSet();
    // The set is handed to the parser's handler and returned once parse completes; LinkedHashSet
    // keeps first-seen order and drops repeated paths.
    AppXmlParser.parse(descriptor, new LiveApplicationUtil$1(modules));
    return modules;
  }

  /**
   * Find liverebel.xml file from application archive.
   *
   * @param app the java archive (jar/war/ear)
   * @return settings or null if file not found in the archive.
   */
  public static LiveRebelXml findLiveRebelXml(File app) {
    return findLiveRebelXml(app, null);
  }

  public static LiveRebelXml findLiveRebelXml(File app, String archivePrefix) {
    byte[] xml = findLiveRebelXmlContents(app, archivePrefix);
    return xml == null ? null : LiveRebelXml.parse(xml);
  }

  /**
   * Find liverebel.xml file in the application archive stream.
   *
   * @param zis application archive stream
   * @return settings or null if file not found in the archive.
   */
  public static LiveRebelXml findLiveRebelXml(ZipInputStream zis) {
    byte[] xml = findLiveRebelXmlContents(zis);
    return xml == null ? null : LiveRebelXml.parse(xml);
  }

  /**
   * Find liverebel.xml contents from application archive.
   *
   * @param app the java archive (jar/war/ear)
   * @return contents of the file or null if not found inside the archive.
   */
  public static byte[] findLiveRebelXmlContents(File app) {
    return findLiveRebelXmlContents(app, null);
  }

  public static byte[] findLiveRebelXmlContents(File app, String archivePrefix) {
    if (app == null) {
      throw new IllegalArgumentException("Application must be provided.");
    }
    if (!app.exists()) {
      throw new IllegalArgumentException("Application not found: " + app);
    }
    final String xml = "liverebel.xml";
    // Normalises the prefix to end with one slash: null gives an empty prefix, and both mod and
    // mod/ give mod/.
    String prefix = archivePrefix == null ? "" : archivePrefix + (archivePrefix.endsWith("/") ? "" : "/");
    // The type is that of the whole app, not of the prefixed part; for a WAR with prefix mod, the
    // entry read is mod/WEB-INF/classes/liverebel.xml.
    ApplicationType type = findApplicationType(app);
    if (ApplicationType.WAR == type) {
      return getEntry(app, prefix + WEB_INF_CLASSES_PREFIX + xml);
    } else if (ApplicationType.ZIP == type) {
      // ZIP applications are searched in the liverebel folder first and at the root after that;
      // JAR and EAR are searched at the root only.
      byte[] contents = getEntry(app, prefix + LIVEREBEL_PREFIX + xml);
      if (contents == null) {
        return getEntry(app, prefix + xml);
      }
      return contents;
    }  else {
      return getEntry(app, prefix + xml);
    }
  }

  /**
   * Find liverebel.xml contents from application archive stream.
   *
   * @param zis application archive stream
   * @return the contents of the file or null if not found inside the archive.
   */
  public static byte[] findLiveRebelXmlContents(ZipInputStream zis) {
    if (zis == null) {
      throw new IllegalArgumentException("Application must be provided.");
    }
    byte[] contents = null;
    String xml = "liverebel.xml";
    String jarPath = WEB_INF_CLASSES_PREFIX + xml;
    try {
      // Scans entries in stream order and stops at the first liverebel.xml found at the root or
      // under WEB-INF/classes, leaving that entry unclosed; if the stream ends first, the result
      // is null.
      for (ZipEntry ze; (ze = zis.getNextEntry()) != null;) {
        if (xml.equals(ze.getName()) || jarPath.equals(ze.getName())) {
          contents = cH.a_2(zis);
          break;
        }
        zis.closeEntry();
      }
    } catch (IOException e) {
      throw ErrorUtil.rethrow(e);
    }
    return contents;
  }

  /**
   * Ensure that all EAR modules have unique IDs in liverebel.xml
   *
   * @param ear to check
   */
  public static void checkEarModuleLiveRebelXml(File ear) throws IOException {
    Set modules = findEarModulePaths(ear);
    Set existingLiverebel = new LinkedHashSet();
    // The EAR's own id, when present, is seeded first, so a module that reuses it is rejected as well.
    LiveRebelXml earLiveRebel = findLiveRebelXml(ear);
    if (earLiveRebel != null) {
      existingLiverebel.add(earLiveRebel.getApplicationId());
    }
    ZipFile zipFile = null;
    try {
      // Module paths from application.xml are looked up as entries of the EAR, opened as a zip.
      zipFile = new ZipFile(ear);
      for (Iterator it = modules.iterator(); it.hasNext();) {
        String module = (String) it.next();
        ZipEntry zipEntry = zipFile.getEntry(module);
        // Missing entries, empty ones and those of unknown size, where getSize returns -1, are all
        // skipped without being read.
        if (zipEntry != null && zipEntry.getSize() > 0) {
          ZipInputStream zis = null;
          LiveRebelXml moduleLiveRebel = null;
          try {
            // Each nested module is read as a stream from the EAR, so it is never extracted to
            // disk.
            zis = new ZipInputStream(new BufferedInputStream(zipFile.getInputStream(zipEntry)));
            moduleLiveRebel = findLiveRebelXml(zis);
          } finally {
            cH.a(zis);
          }
          if (moduleLiveRebel == null) {
            // A module without its own liverebel.xml adds no id and cannot clash.
            continue;
          }
          String appId = moduleLiveRebel.getApplicationId();
          // Example: the EAR declares id shop and web.war also declares shop, so web.war is
          // rejected; a later module that repeats web.war's id is rejected the same way.
          if (existingLiverebel.contains(appId)) {
            throw new IllegalArgumentException("EAR module name in liverebel.xml overlaps with existing module: " + module);
          } else {
            existingLiverebel.add(appId);
          }
        }
      }
    } finally {
      // The archive is closed even when a clash throws; an IOException from close propagates to
      // the caller.
      if (zipFile != null) {
        zipFile.close();
      }
    }
  }

  /**
   * Reads one entry by its slash-separated path from either an exploded directory or an archive;
   * for a directory that lacks the file, the result is null.
   */
  private static byte[] getEntry(File file, String path) {
    byte[] contents = null;
    if (file.isDirectory()) {
      // Slashes become the platform separator so the same entry path works on every OS.
      File source = new File(file, path.replace('/', File.separatorChar));
      log.debug("Checking {}", source);
      if (source.exists()) {
        try {
          contents = cF.a_7(source);
        } catch (IOException e) {
          // An existing file that cannot be read is an error, unlike a missing one.
          throw ErrorUtil.logAndRethrow(e);
        }
      }
    } else {
      log.debug("Looking for {} at {}", path, file);
      // For archives, the bytes come from ZipUtil.unpackEntry, and callers treat a null result as
      // a missing entry.
      contents = ZipUtil.unpackEntry(file, path);
    }
    return contents;
  }

  public static String getDefaultContextPath(String appName) {
    return SanitizeHelper.sanitizeNoHash(appName);
  }

  /**
   * Enum-style type built on ba, with a fixed name and ordinal for each constant.
   */
  public static final class ApplicationType extends ba {

    public static final ApplicationType JAR = new ApplicationType(LiveApplicationUtil.TYPE_JAR, 0);

    public static final ApplicationType WAR = new ApplicationType(LiveApplicationUtil.TYPE_WAR, 1);

    public static final ApplicationType EAR = new ApplicationType(LiveApplicationUtil.TYPE_EAR, 2);

    public static final ApplicationType ZIP = new ApplicationType(LiveApplicationUtil.TYPE_ZIP, 3);

    /**
     * Listed in ordinal order 0 to 3, matching the constructor arguments.
     */
    private static final ApplicationType[] VALUES = { JAR, WAR, EAR, ZIP };

    public static ApplicationType[] values() throws CloneNotSupportedException {
      // Returns a copy so callers cannot reorder or replace the shared VALUES array.
      return (ApplicationType[]) VALUES.clone();
    }

    public static ApplicationType valueOf(String name) {
      return (ApplicationType) ba.valueOf(ApplicationType.class, name);
    }

    /**
     * A private constructor in a final class means other code cannot make instances beyond the
     * four constants.
     */
    private ApplicationType(String name, int ordinal) {
      super(name, ordinal);
    }

  }

}
