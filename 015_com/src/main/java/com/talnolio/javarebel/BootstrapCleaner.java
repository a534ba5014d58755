/*
 * Deletes outdated bootstrap jars that sit beside the current one. cleanOldBootstraps lists
 * sibling files named jrebel-bootstrap*.jar that are not the current file and were last modified
 * more than ten days ago. deleteIfOutdated then reads each jar's properties entry and deletes the
 * jar only if its recorded version compares lower than the running one. Nothing happens when the
 * bootstrap file is null.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

public class BootstrapCleaner {
  private final File bootstrapFile;

  public BootstrapCleaner(File bootstrapFile) {
    this.bootstrapFile = bootstrapFile;
  }

  /**
   * Deletes other bootstrap jars older than 10 days that were built by a smaller version.
   */
  void cleanOldBootstraps() {
    JRebelVersion version = JRebelVersion.parse(RebelSettings.getSpecificationVersion2());

    if (bootstrapFile != null) {
      File[] files = bootstrapFile.getParentFile().listFiles(
        (FileFilter) new CompositeFileFilter(Arrays.asList(new FileCondition[]{FileFilters.isFile(), FileFilters.startsWith("jrebel-bootstrap"), FileFilters.endsWith(".jar"), FileFilters.exclude(FileFilters.nameIs(bootstrapFile.getName())),
                           FileFilters.modifiedBefore(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10L))})));

      // listFiles returns null on an I/O error or when the parent is not a directory, and then
      // nothing is deleted.
      if (files != null) {
        for (File f : files) {
          deleteIfOutdated(version, f);
        }
      }
    }

  }

  private void deleteIfOutdated(JRebelVersion version, File f) {
    boolean delete = false;
    JarFile jf = null;
    try {
      try {
        jf = new JarFile(f);
        ZipEntry pe = jf.getEntry("jrebel-bootstrap.properties");
        // A jar without the properties entry is kept.
        if (pe != null) {
          InputStream is = null;
          try {
            is = jf.getInputStream(pe);
            Properties p = new Properties();
            p.load(is);

            // A jar with no recorded version gets the running version and so compares equal and is
            // kept.
            JRebelVersion jarVersion = JRebelVersion.parse(p.getProperty("jrebel.version", RebelSettings.getSpecificationVersion2()));

            delete = jarVersion.compareVersions(version) < 0;

          } finally {
            StreamUtil.closeQuietly(is);
          }
        }
      } finally {
        if (jf != null) {
          try {
            jf.close();
          } catch (IOException ignored) {
          }
        }
      }
    } catch (IOException e) {
// Do nothing.
    }

    // delete stays false when the jar could not be read, so unreadable jars survive.
    if (delete) {
      boolean res = f.delete();
      // The companion ".log" file goes with the jar, and both results are only logged.
      boolean res2 = new File(f.getParentFile(), f.getName() + ".log").delete();

      Logger2.getLogger("BootBuild").info("Cleaning old bootstrap file {} (Deleted: {}, {})", f.getName(), res, res2);
    }

  }

}
