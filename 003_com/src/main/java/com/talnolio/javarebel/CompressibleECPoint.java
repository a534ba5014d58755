/*
 * Encodes an elliptic curve point as bytes in one of three forms: a single zero byte when isEmpty
 * holds, a compressed form with a 0x02 or 0x03 prefix followed by X, or an uncompressed form with
 * prefix 0x04, then X, then Y. Each coordinate is written big-endian at the field byte length from
 * the shared fieldEncodingHelper, so a 256-bit field gives 33 bytes compressed and 65
 * uncompressed.
 */
package com.talnolio.javarebel;

/**
 * An elliptic curve point that encodes with or without point compression.
 */
public class CompressibleECPoint extends AbstractSourcePair {
    /** 
     * Create a point that encodes without point compression.
     */
    public CompressibleECPoint (AbstractCurve curve, ECFieldElement x, ECFieldElement y) {
        this(curve, x, y, false);
    }

    public CompressibleECPoint(AbstractCurve curve, ECFieldElement x, ECFieldElement y, boolean withCompression) {
        super(curve, x, y);

        // The coordinates must be both null or both present; a mix is rejected.
        if ((x == null && y != null) || (x != null && y == null))
        {
            throw new IllegalArgumentException("Exactly one of the field elements is null");
        }

        this.compressed = withCompression;
    }

    /**
     * Return the encoding of this point.
     *
     * @return the byte[] encoding.
     */
    public byte[] toBytes() {
        if (isEmpty())
        {
            return new byte[1];
        }
        
        int byteLength = AbstractSourcePair.fieldEncodingHelper.getFieldByteLength(this.fieldElement);
        if (this.compressed) {
            byte PC;
            // The prefix carries the low bit of Y, 0x03 when it is odd, so a decoder can rebuild Y
            // from X alone.
            if (getSecond().toBigInteger().testBit(0))
            {
                PC = (byte)0x03;
            }
            else
            {
                PC = (byte)0x02;
            }

            byte[] X = AbstractSourcePair.fieldEncodingHelper.toFixedBytes(this.getFirst().toBigInteger(), byteLength);

            byte[] PO = new byte[X.length + 1];
            PO[0] = PC;
            System.arraycopy(X, 0, PO, 1, X.length);
            return PO;

        } else {
            byte[] X = AbstractSourcePair.fieldEncodingHelper.toFixedBytes(this.getFirst().toBigInteger(), byteLength);
            byte[] Y = AbstractSourcePair.fieldEncodingHelper.toFixedBytes(this.getSecond().toBigInteger(), byteLength);

            byte[] PO = new byte[X.length + Y.length + 1];
            PO[0] = 0x04;
            System.arraycopy(X, 0, PO, 1, X.length);
            System.arraycopy(Y, 0, PO, X.length + 1, Y.length);
            return PO;
        }
    }

}
