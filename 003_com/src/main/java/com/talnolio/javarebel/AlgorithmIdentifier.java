/*
 * Holds an algorithm identifier with optional parameters and writes it back out as an encoded set.
 * Instances come from an object identifier, its string form, or an assembled sequence of one or
 * two elements, and fromObject picks among these by the argument's runtime type.
 */
package com.talnolio.javarebel;

public class AlgorithmIdentifier extends Content {
  /**
   * A null argument or an existing AlgorithmIdentifier is returned as is. Any other type not
   * listed below raises IllegalArgumentException.
   */
  public static AlgorithmIdentifier fromObject(final Object obj) {
    if (obj == null || obj instanceof AlgorithmIdentifier) {
      return (AlgorithmIdentifier) obj;
    } else if (obj instanceof ObjectIdentifier) {
      return new AlgorithmIdentifier((ObjectIdentifier) obj);
    } else if (obj instanceof String) {
      return new AlgorithmIdentifier((String) obj);
    } else if (obj instanceof Assembler) {
      return new AlgorithmIdentifier((Assembler) obj);
    }
    throw new IllegalArgumentException("unknown object in factory: " + obj.getClass().getName());
  }

  private ObjectIdentifier identifier;
  private Asn1Object parameters;
  /**
   * Kept apart from parameters so that toPrimitive writes the second element whenever the
   * two-argument constructor was used, even if the parameters passed were null.
   */
  private boolean hasParameters = false;

  public AlgorithmIdentifier(final ObjectIdentifier identifier) {
    this.identifier = identifier;
  }

  public AlgorithmIdentifier(final String identifier) {
    this.identifier = new ObjectIdentifier(identifier);
  }

  public AlgorithmIdentifier(final ObjectIdentifier identifier, final Asn1Object parameters) {
    hasParameters = true;
    this.identifier = identifier;
    this.parameters = parameters;
  }

  /**
   * A one-element sequence yields an identifier alone, and a two-element sequence also takes
   * element 1 as the parameters. Any other size is rejected.
   */
  public AlgorithmIdentifier(Assembler spec) {
    if (spec.size() < 1 || spec.size() > 2)
      throw new IllegalArgumentException("Bad sequence size: " + spec.size());
    this.identifier = ObjectIdentifier.getInstance(spec.get(0));
    if (spec.size() == 2) {
      hasParameters = true;
      this.parameters = spec.get(1);
    } else
      this.parameters = null;
  }

  public ObjectIdentifier getIdentifier() {
    return identifier;
  }

  public Asn1Object getParameters() {
    return parameters;
  }

  /**
   * Writes the identifier first, then the parameters only when hasParameters is set, so the result
   * holds one or two elements.
   */
  public BinaryContent toPrimitive() {
    final DefaultFileSet v = new DefaultFileSet();
    v.add(identifier);
    if (hasParameters)
      v.add(parameters);
    return new DerSet(v);
  }
}
