/*
 * Stores license bytes as files and saves license settings. The save methods write into the
 * metadata directory or a new temp file and turn an IOException into an ActivationException. The
 * setters write one key through the shared property source and, when the value really changed,
 * tell the ActivationManager singleton.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Licensing;

public class LicenseFiles {
  public static File saveLicenseFile(byte[] licbytes) throws Licensing.ActivationException {
    try {
      File licFile = new File(MetadataDirectory.getMetadataDir(), "jrebel.lic");
      // The delete result is not checked; createNewFile and the write then either produce the new
      // file or raise an IOException.
      if (licFile.isFile()) licFile.delete();

      licFile.getParentFile().mkdirs();

      licFile.createNewFile();

      writeBytes(licbytes, licFile);

      return licFile;

    } catch (IOException e) {
      throw new Licensing.ActivationException(2, e);
    }
  }


  public static File saveTempLicenseFile(byte[] content) throws Licensing.ActivationException {
    try {
      File tempFile = File.createTempFile("jr_lc", "");
      writeBytes(content, tempFile);
      return tempFile;
    } catch (IOException e) {
      throw new Licensing.ActivationException(1, e);
    }
  }

  /**
   * A failure in write propagates, while a failure in close is swallowed so it cannot hide the
   * write's own exception.
   */
  private static void writeBytes(byte[] content, File targetFile) throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(targetFile);
      out.write(content);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (Exception ignore) {
        }
      }
    }
  }

  public static void setLicenseUrl(String url) {
    if (StringUtils.equals((CharSequence) ConfigProperties.getString("rebel.license.url"), (CharSequence) url)) {
      return;
    }

    storeProperty("rebel.license.url", url);
    ActivationManager.getInstance().onLicenseUrlChanged();
  }

  public static void setLicenseEmail(String email) {
    String oldEmail = ConfigProperties.getString("rebel.license.email");
    if (StringUtils.equals((CharSequence) oldEmail, (CharSequence) email)) {
      return;
    }

    storeProperty("rebel.license.email", email);

    // Notifies only when the email goes from empty or unset to a value; later changes are stored
    // without notice.
    if (StringUtils.isEmpty((CharSequence) oldEmail)) {
      ActivationManager.getInstance().onLicenseEmailChanged();
    }
  }

  public static void setPreferredLicense(int number) {
    // -1 is the default for a missing key, so storing -1 when nothing is set does nothing.
    if (number == ConfigProperties.getInt("rebel.preferred.license", -1)) {
      return;
    }

    storeProperty("rebel.preferred.license", String.valueOf(number));
    ActivationManager.getInstance().onPreferredLicenseChanged();
  }

  /**
   * Unlike the other setters, this one stores the value every time and notifies no one.
   */
  public static void setLicenseFile(File newLic) {
    storeProperty("rebel.license", newLic.getAbsolutePath());
  }

  /**
   * Reloads the source before setting and saving. An IOException becomes an unchecked
   * IllegalStateException that names the key.
   */
  private static void storeProperty(String key, String value) {
    try {
      ConfigProperties.getPropertySource().load();
      ConfigProperties.getPropertySource().setProperty(key, value);
      ConfigProperties.getPropertySource().save("Saved by JRebel Activation setup");
    } catch (IOException e) {
      throw new IllegalStateException("Saving property failed: " + key, e);
    }
  }
}
