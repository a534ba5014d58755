/*
 * Verifies a UserLicense signature. verify uses the key from LicensePublicKey, while verifyWith
 * accepts any key. Both feed all of the license bytes into a SignatureEngine and check them
 * against the stored signature.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.LicensePublicKey;
import com.talnolio.licensing.UserLicense;

public class LicenseVerifier2 {

  public static boolean verify(UserLicense lic) throws Exception {
    return verifyWith(LicensePublicKey.getPublicKey(), lic);
  }

  public static boolean verifyWith(PublicKeyParameters keyParameters, UserLicense lic) throws Exception {
    SignatureEngine engine = new SignatureEngine(new Digest());
    engine.init(false, keyParameters);
    engine.update(lic.getLicense(), 0, lic.getLicense().length);
    return engine.verify(lic.getSignature());
  }
}
