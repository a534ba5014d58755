/*
 * Checks an RSA signature with a SHA-1 digest over a license string against the public key
 * supplied by LicenseKeys.
 */
package com.talnolio.javarebel;

import java.io.IOException;

import com.talnolio.licensing.LicenseKeys;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;

public final class LicenseSignatureVerifier
{
    /**
     * Verifies license file signature
     * @param licenceString string representation
     * @return true if signature is OK
     */
    public static boolean verifyLicense(String licenceString, byte[] signature)
    {
        try {
            // An IOException while obtaining the public key counts as an invalid signature rather
            // than an error.
            return verifyWithKey(licenceString, signature, LicenseKeys.publicKey());
        }
        catch (IOException e) {
            return false;
        }
    }

    private static boolean verifyWithKey(String licenceString, byte[] signature, RSAKeyParameters keyParameters) {
        RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
        signer.init(false, keyParameters);
        // Bytes come from the platform default charset, so the string must encode to the same
        // bytes as when it was signed; getBytes runs twice, once for the data and once for its
        // length.
        signer.update(licenceString.getBytes(), 0, licenceString.getBytes().length);

        return signer.verifySignature(signature);
    }

}
