/*
 * Wraps a curve point as Content, either given directly or decoded by the curve from ECPointData
 * bytes, and re-encodes it through toBytes.
 */
package com.talnolio.javarebel;

public class ECPointResource extends Content {
	AbstractSourcePair point;
	
	public ECPointResource(AbstractSourcePair point) {
		this.point = point;
	}
	
	public ECPointResource(AbstractCurve curve, ECPointData data) {
		point = curve.decodePoint(data.toBytes());
	}
	
	public AbstractSourcePair getPoint() {
		return point;
	}

	@Override
	public BinaryContent getEncodedBytes() {
		return new ByteArrayContent(point.toBytes());
	}


}
