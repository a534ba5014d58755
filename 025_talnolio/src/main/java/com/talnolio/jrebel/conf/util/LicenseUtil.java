package com.talnolio.jrebel.conf.util;

import com.talnolio.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.licensing.LicensePublicKeyOne;
import com.talnolio.licensing.LicensePublicKeyTwo;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Checks licence files for the wizard by their signature, and stores licence codes the user enters.
 */
public final class LicenseUtil {

  /** The names the agent looks for in the installation and the user's JRebel folder. */
  private static final String[] LICENSE_NAMES = {"jrebel.lic", "client.lic", "javarebel.lic"};

  private LicenseUtil() {
  }

  /**
   * Checks the first licence file found in the installation folder or the user's JRebel folder.
   *
   * @return null when it is valid, else why not
   */
  public static String checkLicense() {
    for (File dir : new File[] {RebelUtil.getInstallDir(), RebelUtil.getUserHomeJRebelDir()}) {
      for (String name : LICENSE_NAMES) {
        File file = new File(dir, name);
        if (file.isFile()) {
          return checkLicense(file);
        }
      }
    }
    return "No license file found";
  }

  /**
   * @return null when the file holds a licence signed with one of the product's keys, else why not
   */
  public static String checkLicense(File file) {
    try {
      UserLicense license = UserLicense.loadInstance(file);
      if (verify(license, LicensePublicKeyTwo.loadKeyTwo()) || verify(license, LicensePublicKeyOne.loadKeyOne())) {
        return null;
      }
      return "License signature is invalid";
    } catch (Exception e) {
      return "Could not read license from '" + file + "': " + e.getMessage();
    }
  }

  private static boolean verify(UserLicense license, RSAKeyParameters key) {
    RSADigestSigner verifier = new RSADigestSigner(new SHA1Digest());
    verifier.init(false, key);
    verifier.update(license.getLicense(), 0, license.getLicense().length);
    return verifier.verifySignature(license.getSignature());
  }

  public static File saveLicenseToTempFile(byte[] bytes) throws IOException {
    File file = File.createTempFile("jrebel", ".lic");
    write(bytes, file);
    return file;
  }

  /**
   * Saves the licence as jrebel.lic in the user's JRebel folder and makes it the wizard's licence
   * file. With keepExisting an existing file stays as it is.
   *
   * @return the file, null when it could not be written
   */
  public static File saveLicenseToUserHome(byte[] bytes, boolean keepExisting, WizardState wizardState) {
    File file = new File(RebelUtil.getUserHomeJRebelDir(), LICENSE_NAMES[0]);
    if (!(keepExisting && file.isFile())) {
      try {
        file.getParentFile().mkdirs();
        write(bytes, file);
      } catch (IOException e) {
        return null;
      }
    }
    wizardState.licenseFile().set(file);
    return file;
  }

  private static void write(byte[] bytes, File file) throws IOException {
    OutputStream out = new FileOutputStream(file);
    try {
      out.write(bytes);
    } finally {
      out.close();
    }
  }
}
