package com.talnolio.javarebel;

/**
 * Generates a field in bytecode form and links it into the constant pool's
 * list of fields.
 */
final class FieldWriter implements ContentStore {
  /**
   * The constant pool to which this field belongs.
   */
  private final ConstantPool pool;

  /**
   * Next field writer in the pool's list of fields.
   */
  FieldWriter next;

  private final int access;

  private final int nameIndex;

  private final int descriptorIndex;

  private int signatureIndex;

  private int valueIndex;

  private AnnotationWriter visibleAnnotations;

  private AnnotationWriter invisibleAnnotations;

  private Attribute attributes;

  /**
   * Constructs a new {@link FieldWriter}.
   * 
   * @param pool the constant pool to which this field belongs.
   * @param access the field's access flags.
   * @param name the field's name.
   * @param descriptor the field's descriptor.
   * @param signature the field's signature. May be <tt>null</tt>.
   * @param value the field's initial value. May be <tt>null</tt> if the
   *        field does not have an initial value.
   */
  FieldWriter(
    ConstantPool pool,
    int access,
    String name,
    String descriptor,
    String signature,
    Object value)
  {
    if (pool.firstField == null) {
      pool.firstField = this;
    } else {
      pool.lastField.next = this;
    }
    pool.lastField = this;
    this.pool = pool;
    this.access = access;
    this.nameIndex = pool.newUtf8(name);
    this.descriptorIndex = pool.newUtf8(descriptor);
    if (signature != null) {
      this.signatureIndex = pool.newUtf8(signature);
    }
    if (value != null) {
      this.valueIndex = pool.newConst(value).index;
    }
  }

  // ------------------------------------------------------------------------
  // Implementation of the ContentStore interface
  // ------------------------------------------------------------------------

  public AnnotationVisitor lookup(final String desc, final boolean visible) {
    ByteVector bv = new ByteVector();
    // write type, and reserve space for values count
    bv.putShort(pool.newUtf8(desc)).putShort(0);
    AnnotationWriter aw = new AnnotationWriter(pool, true, bv, bv, 2);
    if (visible) {
      aw.next = visibleAnnotations;
      visibleAnnotations = aw;
    } else {
      aw.next = invisibleAnnotations;
      invisibleAnnotations = aw;
    }
    return aw;
  }

  public void register(final Attribute attr) {
    attr.next = attributes;
    attributes = attr;
  }

  public void clear() {
    // does nothing
  }

  // ------------------------------------------------------------------------
  // Utility methods: compute size, and put fields in given ByteVector
  // ------------------------------------------------------------------------

  /**
   * Returns the size of this field.
   * 
   * @return the size of this field.
   */
  int getSize() {
    int size = 8;
    if (valueIndex != 0) {
      pool.newUtf8("ConstantValue");
      size += 8;
    }
    // synthetic flag, written as an attribute only for class versions before 49
    if ((access & 0x1000) != 0
      && (pool.version & 0xFFFF) < 49)
    {
      pool.newUtf8("Synthetic");
      size += 6;
    }
    // deprecated flag
    if ((access & 0x20000) != 0) {
      pool.newUtf8("Deprecated");
      size += 6;
    }
    if (signatureIndex != 0) {
      pool.newUtf8("Signature");
      size += 8;
    }
    if (visibleAnnotations != null) {
      pool.newUtf8("RuntimeVisibleAnnotations");
      size += 8 + visibleAnnotations.getSize();
    }
    if (invisibleAnnotations != null) {
      pool.newUtf8("RuntimeInvisibleAnnotations");
      size += 8 + invisibleAnnotations.getSize();
    }
    if (attributes != null) {
      size += attributes.computeLength(pool, null, 0, -1, -1);
    }
    return size;
  }

  /**
   * Puts the content of this field into the given byte vector.
   * 
   * @param out where the content of this field must be put.
   */
  void put(final ByteVector out) {
    out.putShort(access).putShort(nameIndex).putShort(descriptorIndex);
    int attributeCount = 0;
    if (valueIndex != 0) {
      ++attributeCount;
    }
    if ((access & 0x1000) != 0
      && (pool.version & 0xFFFF) < 49)
    {
      ++attributeCount;
    }
    if ((access & 0x20000) != 0) {
      ++attributeCount;
    }
    if (signatureIndex != 0) {
      ++attributeCount;
    }
    if (visibleAnnotations != null) {
      ++attributeCount;
    }
    if (invisibleAnnotations != null) {
      ++attributeCount;
    }
    if (attributes != null) {
      attributeCount += attributes.count();
    }
    out.putShort(attributeCount);
    if (valueIndex != 0) {
      out.putShort(pool.newUtf8("ConstantValue"));
      out.putInt(2).putShort(valueIndex);
    }
    if ((access & 0x1000) != 0
      && (pool.version & 0xFFFF) < 49)
    {
      out.putShort(pool.newUtf8("Synthetic")).putInt(0);
    }
    if ((access & 0x20000) != 0) {
      out.putShort(pool.newUtf8("Deprecated")).putInt(0);
    }
    if (signatureIndex != 0) {
      out.putShort(pool.newUtf8("Signature"));
      out.putInt(2).putShort(signatureIndex);
    }
    if (visibleAnnotations != null) {
      out.putShort(pool.newUtf8("RuntimeVisibleAnnotations"));
      visibleAnnotations.put(out);
    }
    if (invisibleAnnotations != null) {
      out.putShort(pool.newUtf8("RuntimeInvisibleAnnotations"));
      invisibleAnnotations.put(out);
    }
    if (attributes != null) {
      attributes.writeAll(pool, null, 0, -1, -1, out);
    }
  }

}
