/*
 * Writes license bytes either to the fixed jrebel.lic file in the license directory or to a new
 * temporary file, and sets or clears properties through SystemProperties. I/O failures become an
 * ActivationException, with a different code for each of these operations, while null arguments
 * are only logged and echoed to standard output.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zeroturnaround.javarebel.Licensing.ActivationException;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class LicenseFiles {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Activation");

  /**
   * Writes contents of a buffer into a local license file.
   */
  public static File writeLicenseFile(byte[] data) throws ActivationException {
    try {
      File license = new File(LicensePaths.getLicenseDirectory(), "jrebel.lic");
      // An existing license is deleted first and the parent directories are created, so the file
      // is written from scratch; the boolean results of these calls are not used, and a problem
      // shows up only when writeBytes opens the file.
      if (license.isFile()) {
        license.delete();
      }
      license.getParentFile().mkdirs();
      license.createNewFile();
      writeBytes(data, license);
      return license;
    } catch (IOException ex) {
      throw new ActivationException(2, ex);
    }
  }

  /**
   * Writes contents of a buffer into a temporary file.
   */
  public static File writeTempLicenseFile(byte[] data) throws ActivationException {
    try {
      // createTempFile picks a unique name with the jr_lc prefix in the default temporary
      // directory.
      File tempFile = File.createTempFile("jr_lc", "");
      writeBytes(data, tempFile);
      return tempFile;
    } catch (IOException ex) {
      throw new ActivationException(1, ex);
    }
  }

  private static void writeBytes(byte[] data, File to) throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(to);
      out.write(data);
    } finally {
      // Errors on close are ignored, so only open and write failures reach the caller.
      if (out != null) try {
        out.close();
      } catch (Exception ignore) {
      }
    }
  }

  /**
   * Sets a property.
   */
  public static void setProperty(String property, String value) throws ActivationException {
    // Null arguments make the call return normally after printing a message, without throwing.
    if (property == null || value == null) {
      logAndPrint("Null arguments are not allowed. " + "property=" + property + " value=" + value);
      return;
    }
    try {
      SystemProperties.setProperty(property, value);
    } catch (IOException e) {
      throw new ActivationException(4, e);
    }
  }

  /**
   * Clears a property.
   */
  public static void clearProperty(String property) throws ActivationException {
    if (property == null) {
      logAndPrint("Null argument is not allowed. " + "property==null");
      return;
    }
    try {
      SystemProperties.clearProperty(property);
    } catch (IOException e) {
      throw new ActivationException(4, e);
    }
  }

  private static void logAndPrint(String str) {
    logger.info(str);
    System.out.println(str);
  }

}
