/*
 * Holds elliptic curve domain parameters and converts them to and from an ASN.1 sequence. One
 * constructor parses a sequence of version, field, curve, generator point, order and optional
 * cofactor. The others take the values directly and derive the field info from the curve's type.
 * toAsn1Object writes the same fields back in that order.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

/**
 * Elliptic curve parameters in the X9.62 ASN.1 structure. Only version 1 is accepted.
 */
public class CurveParameters
    extends Content
    implements CurveConstants
{
  private static final BigInteger ONE = BigInteger.valueOf(1);
  private FieldId fieldInfo;

  private AbstractCurve curve;
  private AbstractSourcePair generator;
  private BigInteger order;
  private BigInteger cofactor;
  private byte[] seed;

  public CurveParameters(Assembler seq)
  {
    // Element 0 must be an integer equal to 1; anything else is rejected before the other elements
    // are read.
    if (!(seq.getObjectAt(0) instanceof DerInteger) || !((DerInteger)seq.getObjectAt(0)).getValue().equals(ONE))
    {
      throw new IllegalArgumentException("bad version in X9ECParameters");
    }

    this.fieldInfo = new FieldId((Assembler)seq.getObjectAt(1));
    // The curve element is decoded against the field info, so the field must be built first; the
    // seed comes from the same curve structure.
    CurveStructure curveCls = new CurveStructure(this.fieldInfo, (Assembler)seq.getObjectAt(2));
    this.curve = curveCls.getCurve();
    this.generator = new PointStructure(curve, (ECPointData)seq.getObjectAt(3)).getPoint();
    this.order = ((DerInteger)seq.getObjectAt(4)).getValue();
    this.seed = curveCls.getSeed();
    // The cofactor is optional: only a six-element sequence carries it, otherwise it stays null.
    if (seq.size() == 6)
    {
      this.cofactor = ((DerInteger)seq.getObjectAt(5)).getValue();
    }
  }

  public CurveParameters(AbstractCurve curve,
      AbstractSourcePair generator,
      BigInteger order,
      BigInteger cofactor)
  {
    this(curve, generator, order, cofactor, null);
  }

  public CurveParameters(AbstractCurve curve,
      AbstractSourcePair generator,
      BigInteger order,
      BigInteger cofactor,
      byte[] seed)
  {
    this.curve = curve;
    this.generator = generator;
    this.order = order;
    this.cofactor = cofactor;
    this.seed = seed;
    // Field info is set only for these two curve types; for any other curve it stays null.
    if (curve instanceof PrimeCurve)
    {
      this.fieldInfo = new FieldId(((PrimeCurve)curve).getPrime());
    }
    else if (curve instanceof PrimeFieldCurve)
    {
      PrimeFieldCurve x = (PrimeFieldCurve)curve;
      this.fieldInfo = new FieldId(x.getDegree(), x.getTerm1(), x.getTerm2(), x.getTerm3());
    }
  }

  public AbstractCurve getCurve()
  {
    return curve;
  }

  public AbstractSourcePair getGenerator()
  {
    return generator;
  }

  public BigInteger getOrder()
  {
    return order;
  }

  public BigInteger getCofactor()
  {
    // A missing cofactor is reported as 1.
    return cofactor == null ? ONE : cofactor;
  }

  public byte[] getSeed()
  {
    return seed;
  }

  /**
   * Produces the ASN.1 structure: version, field info, curve with seed, generator point, order and the cofactor when it
   * is set.
   */
  @Override
  public BinaryContent toAsn1Object()
  {
    DefaultFileSet v = new DefaultFileSet();
    v.add(new DerInteger(1));
    v.add(this.fieldInfo);
    v.add(new CurveStructure(this.curve, this.seed));
    v.add(new PointStructure(this.generator));
    v.add(new DerInteger(this.order));
    if (this.cofactor != null) v.add(new DerInteger(this.cofactor));
    return new DerSet(v);
  }
}
