/*
 * Pairs an AlgorithmIdentifier with an opaque value taken from a two-element sequence. The value's
 * content bytes can be parsed into a DER object on demand.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.util.Enumeration;

public class IdentifiedValue extends AbstractEncodable {

  private AlgorithmIdentifier identifier;
  private Asn1Value value;

  /**
   * Returns an IdentifiedValue argument unchanged, builds a new one from an Assembler, and rejects
   * any other type.
   */
  public static IdentifiedValue fromObject(Object o) {
    if (o instanceof IdentifiedValue) {
      return (IdentifiedValue) o;
    } else if (o instanceof Assembler) {
      return new IdentifiedValue((Assembler) o);
    }
    throw new IllegalArgumentException("unknown object in factory: " + o.getClass().getName());
  }

  /**
   * The first element becomes the identifier and the second the value; any size other than two is
   * rejected before reading.
   */
  public IdentifiedValue(Assembler seq) {
    if (seq.size() != 2) {
      throw new IllegalArgumentException("Bad sequence size: " + seq.size());
    }

    Enumeration e = seq.elements();

    identifier = AlgorithmIdentifier.fromObject(e.nextElement());
    value = Asn1Value.fromObject(e.nextElement());
  }

  public AlgorithmIdentifier getIdentifier() {
    return identifier;
  }

  /**
   * The content is parsed again on each call, and nothing is cached.
   */
  public DerObject getParsedValue() throws IOException {
		Asn1Helper p = new Asn1Helper(value.getContent());
    return p.readObject();
  }

  public Asn1Value getValue() {
    return value;
  }

  /**
   * <pre>
   *  IdentifiedValue ::= SEQUENCE {
   *       identifier     AlgorithmIdentifier,
   *       value          ANY DEFINED BY identifier
   *  }
   * </pre>
   * @return a basic DER object representation.
   */
  public DerObject toAsn1() {
    // Adds the identifier and then the value, and wraps them in a DerSet.
    DefaultFileSet v = new DefaultFileSet();

    v.add(identifier);
    v.add(value);

    return new DerSet(v);
  }


}
