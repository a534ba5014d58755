/*
 * Verifies RSA signatures with SHA-1 digests against a public key embedded as encoded text. The
 * text is decoded to bytes once when the class loads, and each verify call parses those bytes into
 * RSA key parameters, builds a fresh signer and checks the signature over the given bytes.
 */
package com.talnolio.javarebel;

import java.io.IOException;

import org.zeroturnaround.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;
import org.zeroturnaround.bundled.org.bouncycastle.crypto.util.PublicKeyFactory;

public final class RsaVerifier
{
    private final static String publicKeyText = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDQ93CP6SjEneDizCF1P/MaBGf582voNNFcu8oMhgdTZ/N6qa6O7XJDr1FSCyaDdKSsPCdxPK7Y4Usq/fOPas2kCgYcRS/iebrtPEFZ/7TLfk39HLuTEjzo0/CNvjVsgWeh9BYznFaxFDLx7fLKqCQ6w1OKScnsdqwjpaXwXqiulwIDAQAB";
    private final static byte[] publicKeyBytes = ByteEncoding.decode(publicKeyText);

    /**
     * Parsing runs on every verification; a parse failure becomes an unchecked RuntimeException
     * rather than a false result.
     */
    private final static RSAKeyParameters loadPublicKey() {
        RSAKeyParameters key = null;

        try {
            key = (RSAKeyParameters)PublicKeyFactory.createKey(publicKeyBytes);
        } catch (IOException e) {
            // should not happen as the key is fixed in code
            throw new RuntimeException(e);
        }

        return key;
    }

    private static boolean verifyString(String signedString, byte[] signature) {
        return verify(signedString.getBytes(), signature);
    }

    public static boolean verify(byte[] signedBytes, byte[] signature) {
        RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());

        // Passing false puts the signer in verification mode.
        signer.init(false, loadPublicKey());
        signer.update(signedBytes, 0, signedBytes.length);

        return signer.verifySignature(signature);
    }

}
