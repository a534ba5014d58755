/*
 * RSA helpers built on Bouncy Castle that take the public key as DER-encoded PKCS#1 RSAPublicKey
 * bytes. Both public methods first parse the key into RSAKeyParameters. One verifies a SHA-1 RSA
 * signature over data, and the other encrypts one block with PKCS#1 v1.5 padding.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.asn1.ASN1Primitive;
import com.talnolio.bundled.org.bouncycastle.asn1.pkcs.RSAPublicKey;
import com.talnolio.bundled.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.talnolio.bundled.org.bouncycastle.crypto.CipherParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.InvalidCipherTextException;
import com.talnolio.bundled.org.bouncycastle.crypto.digests.SHA1Digest;
import com.talnolio.bundled.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.talnolio.bundled.org.bouncycastle.crypto.engines.RSAEngine;
import com.talnolio.bundled.org.bouncycastle.crypto.params.RSAKeyParameters;
import com.talnolio.bundled.org.bouncycastle.crypto.signers.RSADigestSigner;

import java.io.IOException;
import java.math.BigInteger;

public class RsaCrypto {

	private static final BigInteger publicExponent = new BigInteger("10001", 16);

	/**
	 * Returns false when the signature does not match the data; ASN.1 read errors on the key
	 * surface as IOException.
	 */
	public static boolean verifySignature(byte[] data, byte[] signature, byte[] key) throws IOException {
		CipherParameters param = parsePublicKey(key);

		RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());

		// false puts the signer into verification mode with the public key.
		signer.init(false, param);
		signer.update(data, 0, data.length);
		return signer.verifySignature(signature);
	}

	/**
	 * Encrypts data as a single RSA block, so data must fit the modulus less the 11 bytes of
	 * PKCS#1 padding; with a 1024-bit key that is at most 117 bytes.
	 */
	public static byte[] encrypt(byte[] data, byte[] key) throws IOException, InvalidCipherTextException {
		CipherParameters param = parsePublicKey(key);

		AsymmetricBlockCipher e = new PKCS1Encoding(new RSAEngine());
		e.init(true, param);

		return e.processBlock(data, 0, data.length);
	}

	private static CipherParameters parsePublicKey(byte[] key) throws IOException {
		ASN1Primitive asn = ASN1Primitive.fromByteArray(key);
		RSAPublicKey keyStructure = RSAPublicKey.getInstance(asn);
		// false marks these parameters as a public key.
		CipherParameters param = new RSAKeyParameters(false, keyStructure.getModulus(), keyStructure.getPublicExponent());
		return param;
	}
}
