/*
 * Checks an RSA signature made with SHA-1 over a message, using Bouncy Castle's RSADigestSigner
 * and the public key from LicenseKeys. An IOException while loading the key makes verify return
 * false, the same answer as a signature mismatch.
 */
package com.talnolio.javarebel;

import java.io.IOException;

import com.talnolio.licensing.LicenseKeys;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;

public final class SignatureVerifier
{
  public static boolean verify(String message, byte[] signatureBytes)
  {
    try {
      RSAKeyParameters pkey = LicenseKeys.publicKey();
      return verifyWithKey(message, signatureBytes, pkey);
    }
    catch (IOException e) {
    }
    return false;
  }

  private static boolean verifyWithKey(String message, byte[] signatureBytes, RSAKeyParameters pkey)
  {
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    signer.init(false, pkey);
    // The message bytes come from the platform default charset and must equal the bytes that were
    // signed.
    signer.update(message.getBytes(), 0, message.getBytes().length);
    return signer.verifySignature(signatureBytes);
  }
}
