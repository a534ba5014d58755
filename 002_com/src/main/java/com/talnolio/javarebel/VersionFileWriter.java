/*
 * Writes a version string, received through the VersionHandler callback, into a file that by
 * default sits in the metadata location. It skips null versions and versions equal, ignoring case,
 * to the running specification version; otherwise it replaces any old file.
 */
package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionFileWriter implements VersionHandler {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");
  private final File versionFile;

  public VersionFileWriter() {
    this(PluginConfig.getMetadataFile(), "jrebel-version");
  }

  public VersionFileWriter(File directory, String fileName) {
    this.versionFile = new File(directory, fileName);
  }

  public VersionFileWriter(File versionFile) {
    this.versionFile = versionFile;
  }

  @Override
  public void onVersion(String version) throws IOException {
    if (null == version) {
      return;
    }

    this.writeVersion(version);
  }

  private void writeVersion(String version) throws FileNotFoundException {
    // Equal versions return here before anything is deleted, so the file is written only when the
    // fetched version differs from the running one, and any older file stays in place.
    if (version == null ||
        version.equalsIgnoreCase(PluginConfig.getSpecificationVersion())) return;

    if (versionFile.exists()) {
      if (versionFile.delete()) {
        log.info("Deleted {}", versionFile.getName());
      }
    }
    // Uses the platform default charset; a missing parent directory surfaces as
    // FileNotFoundException.
    PrintWriter out = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(versionFile))));
    try {
      out.println(version);
    } finally {
      out.flush();
      out.close();
    }
    log.info("Written {} to {}", versionFile.getName(), versionFile.getAbsolutePath());
  }
}
