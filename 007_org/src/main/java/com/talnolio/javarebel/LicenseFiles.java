/*
 * Writes license bytes to files and stores license settings as configuration properties. Each
 * IOException is turned into Licensing.ActivationException with a code: 1 for the temp file, 2 for
 * the license file, 4 for a property write. The setters for URL, email and preferred index return
 * early when the value is unchanged. On a change they also stamp a change time through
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

import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.Licensing;

public final class LicenseFiles {

  /**
   * The results of delete, mkdirs and createNewFile are ignored, so a failure surfaces only as an
   * IOException from the write that follows.
   */
  public static File writeLicenseFile(byte[] bytes) throws Licensing.ActivationException {
    File licenseFile;
    try {
      licenseFile = new File(RebelFileLayout.getPreferredMetaDataDir(), "jrebel.lic");
      if (licenseFile.isFile()) {
        licenseFile.delete();
      }

      licenseFile.getParentFile().mkdirs();
      licenseFile.createNewFile();
      writeBytes(bytes, licenseFile);
    } catch (IOException e) {
      throw new Licensing.ActivationException(2, e);
    }
    
    return licenseFile;
  }
  
  public static File writeTempLicenseFile(byte[] bytes) throws Licensing.ActivationException {
    File tempFile;
    try {
      // An empty suffix means the name has no extension after the "jr_lc" prefix and the random
      // part. The file is not deleted here.
      tempFile = File.createTempFile("jr_lc", "");
      writeBytes(bytes, tempFile);
    } catch (IOException e) {
      throw new Licensing.ActivationException(1, e);
    }
    return tempFile;
  }
  
  /**
   * Errors from close are swallowed, so an exception from write is the one that propagates.
   */
  private static void writeBytes(byte[] bytes, File fle) throws IOException {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(fle);
      out.write(bytes);
    } finally {
      if(out != null) {
        try { out.close(); } catch(Exception e) { /* nothing to do here */}
      }
    }
  }
  
  public static void setLicenseUrl(String url) throws Licensing.ActivationException {
    String originalUrl = RebelConf.getProperty("rebel.license.url");
    if (StringUtils.equals(originalUrl, url)) {
      return;
    }
    storeProperty("rebel.license.url", url);
    LicenseStore.recordLicenseUrlChange();
  }
  
  public static void setLicenseEmail(String email) throws Licensing.ActivationException {
    String originalEmail = RebelConf.getProperty("rebel.license.email");
    if (StringUtils.equals(originalEmail, email)) {
      return;
    }
    storeProperty("rebel.license.email", email);
    // Only a change away from a non-blank email is stamped, so setting the first email records no
    // change time.
    if (StringUtils.isNotBlank(originalEmail)) {
      LicenseStore.recordLicenseEmailChange();
    }
  }
  
  public static void setPreferredLicense(int index) throws Licensing.ActivationException {
    // An unset property reads as -1, so passing -1 then returns early and writes nothing.
    int original = RebelConf.getInteger("rebel.preferred.license", -1);
    if (index == original) {
      return;
    }
    storeProperty("rebel.preferred.license", String.valueOf(index));
    LicenseStore.recordLicenseSourceChange();
  }
  
  /**
   * Unlike the other setters, this one always writes and records no change time.
   */
  public static void setLicenseFile(File file) throws Licensing.ActivationException {
    storeProperty("rebel.license", file.getAbsolutePath());
  }
  
  private static void storeProperty(@Nonnull String key, @Nonnull String value) throws Licensing.ActivationException {
    try {
      RebelPropertyResolver.add(key, value);
    } catch (IOException e) {
      throw new Licensing.ActivationException(4, e);
    }
  }
}
