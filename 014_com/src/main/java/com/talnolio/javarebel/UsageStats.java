/*
 * Collects usage data (plugin counts, library names read from jar manifests and recorded CBP
 * nodes) into a shared UsageLog, but only while usage reporting is enabled. logManifests saves the
 * log to a temp file. When the class loads, the static block merges any leftover temp file into
 * the main usages file. takeStaleUsage hands the main file's text to the caller and deletes the
 * file once its START_TIME header is older than MAX_AGE_MS. registerPlugin has to run for a loader
 * before logManifests, because manifests are only read from loaders that registered a plugin.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * UsageStats collects usage stats metadata on the client side. The stats metadata is stored in a structured text
 * file in the metadata directory.
 *
 */
public class UsageStats implements StatsFileNames {

  private static final Logger LOG = LoggerFactory.getLogger("Core-Stat");

  private static final long MAX_AGE_MS = 590400000L; // hold usages state file for 164h

  private static final String START_TIME_KEY = "START_TIME";
  private static final String PLUGIN_KEY = "PLUGIN";
  private static final String LIB_KEY = "LIB";
  private static final String CBP_KEY = "CBP";

  /**
   * findJarName takes the first match: a run of characters without slash, backslash or pipe, then
   * any character, then jar. For jar:file:/lib/foo.jar!/META-INF/MANIFEST.MF that gives foo.jar.
   */
  private static final Pattern JAR_NAME_PATTERN = Pattern.compile("[.[^\\\\|/]]+.jar(?<!![\\\\|/])");

  private static final UsageLog usageLog;
  /**
   * loaders holds identity strings of class loaders that registered a plugin, and manifestUrls
   * holds every manifest URL already read; both are wrapped with Collections.synchronizedSet, so
   * each single add or contains call is atomic.
   */
  private static final Set<String> loaders;
  private static final Set<String> manifestUrls;

  static {
    usageLog = new UsageLog();
    loaders = Collections.synchronizedSet(new HashSet<String>());
    manifestUrls = Collections.synchronizedSet(new HashSet<String>());

    try {
      File metaDir = RebelConfig.getWritableDir();
      if (metaDir != null) {
        // A leftover temp file comes from an earlier run that saved through logManifests; it is
        // folded into the usages file and then deleted.
        File tmpFile = new File(metaDir, USAGES_TMP_FILE_NAME);
        if (tmpFile.exists()) {
          File usagesFile = new File(metaDir, USAGES_FILE_NAME);
          if (usagesFile.exists()) {
            UsageLog log = new UsageLog();
            // load tmp file first, then the usages file
            log.load(tmpFile);
            log.load(usagesFile);

            try {
              // The merged log is written under the usages file name, and log.writer is closed
              // afterwards even if save throws.
              log.save(USAGES_FILE_NAME);
            } finally {
              StreamUtil.closeQuietly(log.writer);
            }
          } else {
            FileUtil3.copyFile(tmpFile, usagesFile);
          }
          tmpFile.delete();
        }
      }
    } catch (Throwable e) {
      // Any failure is only logged, so problems with the stats files do not stop the class from
      // loading.
      LOG.error(null, e);
    }
  }

  /**
   * Returns the usage stats and deletes the usages file if it is older than MAX_AGE_MS, else returns an empty string.
   */
  public static String takeStaleUsage() {
    // Stays empty when there is no writable directory, the file is missing, the file is not yet
    // stale, or any exception occurs.
    String res = "";
    if (RebelConfig.getWritableDir() == null) {
      return res;
    }
    try {
      synchronized (usageLog) {
        File usagesFile = new File(RebelConfig.getWritableDir(), USAGES_FILE_NAME);
        if (usagesFile.exists()) {
          BufferedReader br = null;
          // Defaulting to now means a file whose first line is missing or is not exactly
          // START_TIME:<millis> is never treated as stale.
          long startTime = System.currentTimeMillis();
          try {
            br = new BufferedReader(new FileReader(usagesFile));
            String startTimeLine = br.readLine();
            if (startTimeLine != null &&
                startTimeLine.startsWith(START_TIME_KEY + ":") &&
                StringUtils.split(startTimeLine, ':').length == 2) {
              startTime = Long.parseLong(StringUtils.split(startTimeLine, ':')[1]);
            }
          } finally {
            StreamUtil.closeQuietly(br);
          }
          // Example: a header of START_TIME:0 is stale once the clock passes 590400000 ms. The
          // file is then read whole and deleted, so each stale report is returned once.
          if (startTime + MAX_AGE_MS < System.currentTimeMillis()) {
            res = FileUtil.readText(usagesFile).toString();
            usagesFile.delete();
          }
        }
      }
    } catch (Exception e) {
      // ignore
    }
    return res;
  }

  public static void registerPlugin(ClassLoader loader, String name) {
    if (!RebelConfig.isUsageReporting()) {
      return;
    }
    PerfTimer timer = PerfTimer.createStopWatch("usage#addPlugin");
    try {
      // The identity string keeps distinct loader instances apart even if they are equal;
      // logManifests checks this set.
      loaders.add(MiscUtil.identityToString(loader));
      usageLog.addPluginCount(name, 1);
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  public static void registerCbp(String node) {
    if (!RebelConfig.isUsageReporting()) {
      return;
    }
    PerfTimer timer = PerfTimer.createStopWatch("usage#addCBP");
    try {
      usageLog.recordCbp(node);
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  public static void logManifests(ClassLoader loader) {
    if (!RebelConfig.isUsageReporting()) {
      return;
    }
    if (!loaders.contains(MiscUtil.identityToString(loader))) {
      return;
    }
    PerfTimer timer = PerfTimer.createStopWatch("readManifests");
    try {
      Enumeration e;
      // URLClassLoader.findResources searches only that loader's own URLs, while getResources also
      // asks the parent loaders, so for URLClassLoaders the parents' manifests are not read here.
      if (loader instanceof URLClassLoader) {
        e = ((URLClassLoader) loader).findResources("META-INF/MANIFEST.MF");
      } else {
        e = loader.getResources("META-INF/MANIFEST.MF");
      }
      int newAdded = 0;
      int total = 0;
      while (e.hasMoreElements()) {
        ++total;
        URL url = (URL) e.nextElement();
        // add returns false for a URL seen before, possibly through another loader, so that
        // manifest is not read or counted again.
        if (!manifestUrls.add(url.toString())) {
          continue;
        }
        String jarName = findJarName(url);
        if (jarName != null) {
          jarName = " jar:" + jarName;
        } else {
          jarName = "";
        }
        ++newAdded;
        PerfTimer timer1 = PerfTimer.createStopWatch("loadManifests");
        try {
          InputStream stream = url.openStream();
          try {
            Manifest mf = new Manifest(stream);
            if (mf != null) {
              // Main attributes win; only when they yield nothing is each named section tried, and
              // every section with usable attributes becomes its own library entry.
              String title = formatAttributes(mf.getMainAttributes());
              if (title == null) {
                Map entries = mf.getEntries();
                Iterator manifests = entries.keySet().iterator();
                while (manifests.hasNext()) {
                  Object key = manifests.next();
                  String lib = formatAttributes((Attributes) entries.get(key));
                  if (lib != null) {
                    String libName = lib + jarName;
                    usageLog.addLibrary(libName);
                    LOG.trace("Found lib: {}", libName);
                  }
                }
              } else {
                String libName = title + jarName;
                usageLog.addLibrary(libName);
                LOG.trace("Found lib: {}", libName);
              }
            }

          } finally {
            StreamUtil.closeQuietly(stream);
          }
        } finally {
          if (timer1 != null) {
            timer1.stop();
          }
        }
      }
      LOG.debug("Found new {} from {} with total {}", newAdded, total, manifestUrls.size());
      // Saves under the temp file name, which the static block merges into the usages file on the
      // next class load.
      usageLog.save(USAGES_TMP_FILE_NAME);
    } catch (IOException e) {
      // I/O failures are logged only at debug level; any other exception is logged as an error.
      LOG.debug("Usages logging failed", e);
    } catch (Exception e) {
      LOG.error(null, e);
    } finally {
      if (timer != null) {
        timer.stop();
      }
    }
  }

  /**
   * Builds a space-separated label from the implementation title, version and vendor, then the
   * specification ones, dropping each specification value that equals its implementation
   * counterpart. Example: Implementation-Title foo, Implementation-Version 1.0 and
   * Specification-Title foo give "foo 1.0". Returns null when none of the six attributes is
   * present.
   */
  private static String formatAttributes(Attributes attributes) {
    if (attributes == null) {
      return null;
    }
    String title = null;
    String version = null;
    String vendor = null;

    String implTitle = null;
    String implVersion = null;
    String implVendor = null;


    implTitle = attributes.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
    implVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
    implVendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
    title = attributes.getValue(Attributes.Name.SPECIFICATION_TITLE);
    version = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
    vendor = attributes.getValue(Attributes.Name.SPECIFICATION_VENDOR);
    if (implTitle != null && implTitle.equals(title)) {
      title = null;
    }
    if (implVersion != null && implVersion.equals(version)) {
      version = null;
    }
    if (implVendor != null && implVendor.equals(vendor)) {
      vendor = null;
    }
    StringBuffer result = new StringBuffer();
    if (implTitle != null) {
      result.append(implTitle);
      result.append(' ');
    }
    if (implVersion != null) {
      result.append(implVersion);
      result.append(' ');
    }
    if (implVendor != null) {
      result.append(implVendor);
      result.append(' ');
    }
    if (title != null) {
      result.append(title);
      result.append(' ');
    }
    if (version != null) {
      result.append(version);
      result.append(' ');
    }
    if (vendor != null) {
      result.append(vendor);
      result.append(' ');
    }
    if (result.length() == 0) {
      return null;
    }
    return result.toString().trim();
  }

  private static String findJarName(URL url) {
    if (url == null) {
      return null;
    }
    String str = url.toString();
    Matcher matcher = JAR_NAME_PATTERN.matcher(str);
    if (matcher.find()) {
      return matcher.group();
    }
    return null;
  }

}
