/*
 * Writes a summary of a license as key=value lines to licensing.info in the home directory given
 * by LicensingSettings, overwriting the file in UTF-8. Any failure is logged with the attempted
 * path and swallowed, so callers never see an exception, and the writer is closed in every case.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseFileWriter {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  public static void writeLicenseFile(License license) {
    // Declared outside the try so the error log can report the path; it stays null if finding the
    // home directory fails.
    String path = null;
    OutputStreamWriter writer = null;
    try {
      File file = LicensingSettings.getRebelHomeDir();
      path = file.getPath() + File.separator + "licensing.info";
      File infoFile = new File(path);

      writer = new OutputStreamWriter(new FileOutputStream(infoFile), "UTF-8");
      writer.write("license_valid=" + license.isValid() + "\n");
      writer.write("license_valid_until=" + CalendarUtils.formatDate(license.getValidFrom()) + "\n");
      writer.write("license_type=" + license.getTypeName() + "\n");
      writer.write("licensing_source=" + license.getSourceName() + "\n");
      writer.write("license_flags=" + license.getPlatformName() + "\n");
      writer.write("exit_cause=" + license.joinMessages() + "\n");
      if (license instanceof LicenseData2) {
        LicenseData2 licenseData2 = (LicenseData2) license;
        File licenseFile = licenseData2.getLicenseFile();
        if (licenseFile != null) {
          // This last line has no trailing newline and is written only for LicenseData2 licenses
          // that have a file.
          writer.write("license_file_path=" + licenseFile.getAbsolutePath());
        }
      }
      writer.flush();
    } catch (Exception e) {
      logger.error("FAILED TO WRITE LICENSING FILE! Attempted path: " + path, e);
    } finally {
      StreamUtil.closeQuietly(writer);
    }
  }


}
