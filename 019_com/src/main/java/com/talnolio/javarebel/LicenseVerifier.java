/*
 * Checks that a signature matches a serial string under one of two loaded keys. A key that fails
 * to load with IOException counts as a failed check, while other exceptions propagate.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.LicenseKeyPair;

import java.io.IOException;

public class LicenseVerifier {

  public static boolean verifyWithPrimaryKey(String serial, byte[] signature) {
    try {
      return verify(serial, signature, LicenseKeyPair.loadShortKey());
    } catch (IOException e) {
      return false;
    }
  }

  public static boolean verifyWithSecondaryKey(String serial, byte[] signature) {
    try {
      return verify(serial, signature, LicenseKeyPair.loadLongKey());
    } catch (IOException e) {
      return false;
    }
  }

  public static boolean verify(String serial, byte[] signature, LicenseInfo pk) {
    final RsaVerifier verifier = new RsaVerifier(new Digest());
    verifier.init(false, pk);
    // String.getBytes() uses the platform default charset, so the bytes checked follow that
    // charset.
    verifier.update(serial.getBytes(), 0, serial.getBytes().length);
    return verifier.verify(signature);
  }
}
