/*
 * Holds one field element as key content and encodes it as bytes whose length comes from the
 * element's field; the extra constructors build prime-field or binary-field elements from encoded
 * point bytes.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

public class EcPrivateKeyImpl extends Content {

	protected ECFieldElement curve;
	
	private static FieldEncodingHelper encoder = new FieldEncodingHelper(); 

	
	public EcPrivateKeyImpl(ECFieldElement curve) {
		this.curve = curve;
	}
	
	public EcPrivateKeyImpl(BigInteger domain, ECPointData pointData) {
		// Signum 1 reads the bytes as a non-negative big-endian magnitude, so a set top bit never
		// makes the value negative.
		this(new PrimeFieldElement(domain, new BigInteger(1, pointData.getEncodedBytes())));
	}
	
	public EcPrivateKeyImpl(int m, int k2, int k3, int k4, ECPointData pointData) {
		this(new BinaryFieldElement(m, k2, k3, k4, new BigInteger(1, pointData.getEncodedBytes())));
	}
	
	public ECFieldElement getCurve() {
		return curve;
	}
	
	public BinaryContent getEncoded() {
		int fieldByteLength= encoder.getFieldByteLength(curve);
		byte[] data = encoder.toFixedBytes(curve.toBigInteger(), fieldByteLength);
		return new ByteArrayContent(data);
	}

}
