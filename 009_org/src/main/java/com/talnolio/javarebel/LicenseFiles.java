/*
 * Writes encrypted license bytes to disk and records license settings as properties through
 * RebelPropertyResolver. The permanent license file goes into the preferred metadata directory
 * under a fixed name and replaces any existing file, while the temporary variant gets a fresh temp
 * file. I/O failures become ActivationException, with a different code for each of the two cases.
 * The URL, email and preferred-type setters compare the new value with the one RebelConf currently
 * reports, and only when it differs do they save it and stamp the matching change time in
 * LicenseStore.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.conf.RebelFileLayout;
import com.talnolio.javarebel.conf.RebelPropertyResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Licensing;

public final class LicenseFiles {

  public static File writeLicenseFile(byte[] encryptedLicense) throws Licensing.ActivationException {
    try {
      File licenseFile = new File(RebelFileLayout.getPreferredMetaDataDir(), "jrebel.lic");
      // An existing file is deleted and recreated, leaving an empty file in place for writeBytes
      // to fill; mkdirs covers a metadata directory that does not exist yet.
      if (licenseFile.isFile()) {
        licenseFile.delete();
      }
      licenseFile.getParentFile().mkdirs();
      licenseFile.createNewFile();
      writeBytes(encryptedLicense, licenseFile);
      return licenseFile;
    } catch (IOException e) {
      throw new Licensing.ActivationException(2, e);
    }
  }

  public static File writeTempLicenseFile(byte[] encryptedLicense) throws Licensing.ActivationException {
    try {
      // The name starts with jr_lc and, with an empty suffix, has no extension; it is created in
      // the default temp directory.
      File tmpFile = File.createTempFile("jr_lc", "");
      writeBytes(encryptedLicense, tmpFile);
      return tmpFile;
    } catch (IOException e) {
      throw new Licensing.ActivationException(1, e);
    }
  }

  /**
   * Replaces the file's contents with the whole array; an error while closing is swallowed, so
   * only open and write errors reach the caller.
   */
  private static void writeBytes(byte[] encryptedLicense, File licenseFile) throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(licenseFile);
      out.write(encryptedLicense);
      // Called in finally
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (Exception e) {
        // Ignore
      }
    }
  }

  public static void setLicenseUrl(String url) {
    String currentUrl = RebelConf.getProperty("rebel.license.url");

    // The comparison is null-safe; an unchanged value writes nothing and leaves the change
    // timestamp alone.
    if (StringUtils.equals(currentUrl, url)) {
      return;
    }

    saveProperty("rebel.license.url", url);
    LicenseStore.recordLsUrlChanged();
  }

  public static void setLicenseEmail(String email) {
    String currentEmail = RebelConf.getProperty("rebel.license.email");

    if (StringUtils.equals(currentEmail, email)) {
      return;
    }

    saveProperty("rebel.license.email", email);

    // The change time is stamped only when an earlier non-blank email existed, so setting the
    // first email does not count as a change.
    if (StringUtils.isNotBlank(currentEmail)) {
      LicenseStore.recordLsEmailChanged();
    }
  }

  public static void setPreferredLicenseType(int preferredType) {
    // The property defaults to -1 when unset; for example, with nothing stored, 2 is saved as "2"
    // and the source-change time is recorded.
    if (preferredType == RebelConf.getInteger("rebel.preferred.license", -1)) {
      return;
    }

    saveProperty("rebel.preferred.license", String.valueOf(preferredType));
    LicenseStore.recordLicenseSourceChanged();
  }

  public static void setLicenseFilePath(File licFile) {
    // Saved every time, with no comparison and no change timestamp.
    saveProperty("rebel.license", licFile.getAbsolutePath());
  }

  /**
   * The checked IOException is rethrown as IllegalStateException naming the key, so callers need
   * no throws clause.
   */
  private static void saveProperty(@Nonnull String key, @Nonnull String value) {
    try {
      RebelPropertyResolver.add(key, value);
    } catch (IOException exception) {
      throw new IllegalStateException("Saving property failed: " + key, exception);
    }
  }
}
