/*
 * Loads, saves and verifies fallback licenses kept in a fallbacks.lic file, trying the rebel home
 * directory first and the user rebel home second. Reading parses a count-prefixed list of
 * length-prefixed license blobs into UserLicense objects. Saving writes the caller's bytes
 * unchanged, or deletes the file when given null. Verification checks a license's signature over
 * its license bytes using an RSA public key with SHA-1.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.licensing.AlternativeLicenseKey;
import com.talnolio.licensing.LicenseKey;
import com.talnolio.licensing.UserLicense;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class FallbackLicenses {

  private static final Logger log = LoggerFactory.getLogger("Licensing");

  public static UserLicense[] getFallbackLicenses() {
    return loadFallbacks();
  }

  /**
   * Any failure at the first location, such as a missing file or malformed data, falls through to
   * the second location; null means neither could be read.
   */
  private static UserLicense[] loadFallbacks() {
    try {
      return readLicenseFile(new File(LicensingSettings.getRebelHomeDir(), "fallbacks.lic"));
    } catch (Exception e) {
      try {
        return readLicenseFile(new File(LicensingSettings.getUserRebelHome(), "fallbacks.lic"));
      } catch (Exception e1) {
        return null;
      }
    }
  }

  private static UserLicense[] readLicenseFile(File licenseFile) throws IOException, ClassNotFoundException {
    DataInputStream dis = null;

    try {
      dis = new DataInputStream(new FileInputStream(licenseFile));

      // The file is a big-endian int count followed by that many entries, each an int byte length
      // and then those bytes, so a count of 2 reads two length/blob pairs.
      int length = dis.readInt();
      UserLicense[] licenses = new UserLicense[length];
      for (int i = 0; i < length; i++) {
        byte[] buff = new byte[dis.readInt()];
        dis.readFully(buff);

        licenses[i] = UserLicense.loadInstance(buff);
      }

      log.info("Fallback licenses file [license manager]: " + licenseFile);

      return licenses;
    } finally {
      StreamUtil.closeQuietly(dis);
    }
  }

  public static void saveFallbackLicenses(byte[] fallbackLicenses) {
    try {
      writeLicenseFile(fallbackLicenses, new File(LicensingSettings.getRebelHomeDir(), "fallbacks.lic"));

      // A null argument has just deleted the file in the rebel home dir; throwing here reuses the
      // catch path so the copy under user home is deleted as well.
      if (fallbackLicenses == null) {
        // Delete from user home too
        throw new IOException("Deleting fallbacks under user home dir!");
      }
    } catch (IOException e) {
      try {
        writeLicenseFile(fallbackLicenses, new File(LicensingSettings.getUserRebelHome(), "fallbacks.lic"));
      } catch (IOException e1) {
        // Warnings are logged only when both locations fail; success at the second location is
        // silent.
        log.warn("Cannot write fallback licenses file (a): " + e);
        log.warn("Cannot write fallback licenses file (b): " + e1);
      }
    }
  }

  private static void writeLicenseFile(byte[] fallbackLicenses, File licenseFile) throws IOException {
    if (fallbackLicenses == null) {
      if (licenseFile.exists()) {
        licenseFile.delete();
      }

      return;
    }

    OutputStream fos = new FileOutputStream(licenseFile);
    try {
      fos.write(fallbackLicenses);
      log.info("Writing fallback licenses file: {}", licenseFile);
    } finally {
          fos.close();
        }
  }


  public static boolean verifyLicense(UserLicense candidateLicense) throws Exception {
    return verifyWithKey(LicenseKey.getPublicKey(), candidateLicense);
  }

  public static boolean verifyLicenseWithAltKey(UserLicense candidateLicense) throws Exception {
    return verifyWithKey(AlternativeLicenseKey.getPublicKey(), candidateLicense);
  }

  public static boolean verifyWithKey(RSAKeyParameters signerKey, UserLicense candidateLicense) throws Exception {
    // The false flag puts the signer in verify mode with the public key; it digests the license
    // bytes with SHA-1 and checks the stored signature against them.
    RSADigestSigner rsaDigestSigner = new RSADigestSigner(new SHA1Digest());
    rsaDigestSigner.init(false, signerKey);
    rsaDigestSigner.update(candidateLicense.getLicense(), 0, candidateLicense.getLicense().length);
    return rsaDigestSigner.verifySignature(candidateLicense.getSignature());
  }
}
