/*
 * Checks SHA-1 RSA signatures over license text against either the main or the alternative public
 * key.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import com.talnolio.licensing.AlternativeLicenseKey;
import com.talnolio.licensing.LicenseKey;
import com.talnolio.licensing.UserLicense;

import java.io.IOException;

public class LicenseSignatureVerifier {
  /**
   * A failure to load the key is reported as a failed verification rather than thrown.
   */
  public static boolean verify(String signableContent, byte[] signature) {
    try {
      return verifyWithKey(signableContent, signature, LicenseKey.getPublicKey());
    } catch (IOException e) {
      return false;
    }
  }

  public static boolean verifyWithAltKey(String signableContent, byte[] signature) {
    try {
      return verifyWithKey(signableContent, signature, AlternativeLicenseKey.getPublicKey());
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * A licence file's payload is signed with one of the licence keys.
   */
  public static boolean verify(UserLicense license) {
    // Delegates to RsaSignatureVerifier with the license's payload and signature, rather than to
    // the key-specific methods in this class.
    return RsaSignatureVerifier.verify(license.getLicense(), license.getSignature());
  }

  /**
   * The signer is initialised in verify mode with the given key. The content is hashed as bytes in
   * the platform default charset, so text with non-ASCII characters verifies only if it was signed
   * using that same encoding.
   */
  public static boolean verifyWithKey(String signableContent, byte[] signature, RSAKeyParameters key) {
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    signer.init(false, key);
    signer.update(signableContent.getBytes(), 0, signableContent.getBytes().length);

    return signer.verifySignature(signature);
  }

}
