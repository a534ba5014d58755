/*
 * Deletes bootstrap jars left next to the current boot file when they were built for an older
 * version. cleanOldBootstraps lists the sibling files that OldBootstrapFilter accepts.
 * deleteIfOutdated then reads each jar's jrebel-bootstrap.properties entry and compares the
 * version recorded there with the running one.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class BootstrapCacheReset {

  /**
   * OldBootstrapFilter reads this to keep the current file out of the candidates; a null value
   * turns cleanup off.
   */
  final File bootFile;

  public BootstrapCacheReset(File bootFile) {
    this.bootFile = bootFile;
  }

  void cleanOldBootstraps() {
    Version jrVersion = Version.parse(PluginConfig.getSpecificationVersion());
    if (bootFile != null) {
      File parent = bootFile.getParentFile();
      File[] outdated = parent.listFiles(new OldBootstrapFilter(this));
      if (outdated != null) {
        for (File old : outdated) {
          deleteIfOutdated(jrVersion, old);
        }
      }
    }
  }

  private void deleteIfOutdated(Version jrVersion, File old) {
    boolean del = false;
    JarFile jf = null;
    try {
      jf = new JarFile(old);
      ZipEntry e = jf.getEntry("jrebel-bootstrap.properties");
      if (e != null) {
        InputStream is = null;
        try {
          is = jf.getInputStream(e);
          Properties props = new Properties();
          props.load(is);
          Version v = Version.parse(props.getProperty("jrebel.version", PluginConfig.getSpecificationVersion()));
          // A jar without the jrebel.version property defaults to the running version, compares
          // equal and is kept. A jar without the properties entry, or one that fails to read, also
          // leaves del false.
          del = v.compareVersions(jrVersion) < 0;
        } finally {
          IoUtil.closeStream(is);
        }
      }
    } catch (IOException e) {
      // do nothing
    } finally {
      IoUtil.closeStream(jf);
    }
    if (del) {
      boolean d1 = old.delete();
      // The companion log is named after the jar plus ".log", e.g. jrebel-bootstrap-x.jar.log, and
      // is removed along with the jar; both delete results are logged.
      File log = new File(old.getParentFile(), old.getName() + ".log");
      boolean d2 = log.delete();
      Logger2.getLogger("BootBuild").info("Cleaning old bootstrap file {} (Deleted: {}, {})", old.getName(), d1, d2);
    }
  }

}
