package com.talnolio.javarebel;

/**
 * Builds one field entry of a class file. Fields are chained through next in the order they are
 * constructed.
 */
final class FieldWriter implements ChainableLoader {
    /**
     * The class file writer to which this field must be added.
     */

    private ClassWriter constantPool;

    /**
     * The access flags of this field.
     */

    private int access;

    /**
     * The name index of this field.
     */

    private int nameIndex;

    /**
     * The descriptor index of this field.
     */

    private int descriptorIndex;

    /**
     * The signature index of this field.
     */

    private int signatureIndex;

    /**
     * The index of the constant value of this field.
     */

    private int valueIndex;

    /**
     * The runtime visible annotations of this field. May be
     * <tt>null</tt>.
     */

    private AnnotationWriter visibleAnnotations;

    /**
     * The runtime invisible annotations of this field. May be
     * <tt>null</tt>.
     */

    private AnnotationWriter invisibleAnnotations;

    /**
     * The non standard attributes of the field.
     */

    private Attributes attributes;

    /**
     * The next field writer (see {@link ClassFileWriter ClassFileWriter}).
     */

    FieldWriter next;

    /**
     * Constructs a new {@link FieldWriter FieldWriter}.
     *
     * @param cp the class file writer to which this field must be added.
     * @param access the field's access flags.
     * @param name the field's name.
     * @param desc the field's descriptor.
     * @param signature the field's signature. May be <tt>null</tt>.
     * @param value the field's constant value. May be <tt>null</tt>.
     */

    protected FieldWriter(final ClassWriter cp, final int access,
            final String name, final String desc, final String signature,
            final Object value)
    {
        // Appends this field to the end of the writer's field list.
        if (cp.firstField == null) {
            cp.firstField = this;
        } else {
            cp.lastField.next = this;
        }
        cp.lastField = this;
        this.constantPool = cp;
        this.access = access;
        this.nameIndex = cp.newUTF8(name);
        this.descriptorIndex = cp.newUTF8(desc);
        // An index of 0 means absent; getSize and put test it to decide whether to emit the
        // attribute.
        if (signature != null) {
            this.signatureIndex = cp.newUTF8(signature);
        }
        if (value != null) {
            this.valueIndex = cp.newConstItem(value).index;
        }
    }

 
    /**
     * Visits an annotation of the field.
     *
     * @param desc the class descriptor of the annotation class.
     * @param visible <tt>true</tt> if the annotation is visible at runtime.
     * @return a visitor to visit the annotation values.
     */

    public final Annotations visitAnnotation(
        final String desc,
        final boolean visible)
    {
        ByteVector bv = new ByteVector();
        // write type, and reserve space for values count
        bv.putShort(constantPool.newUTF8(desc)).putShort(0);
        AnnotationWriter aw = new AnnotationWriter(constantPool, true, bv, bv, 2);
        // New annotations are prepended, so each list runs newest first. visitAttribute does the
        // same.
        if (visible) {
            aw.next = visibleAnnotations;
            visibleAnnotations = aw;
        } else {
            aw.next = invisibleAnnotations;
            invisibleAnnotations = aw;
        }
        return aw;
    }


    public final void visitAttribute(final Attributes attr) {
        attr.next = attributes;
        attributes = attr;
    }

    public final void visitEnd() {
    }

    final int getSize() {
        // The base 8 bytes are access, name index, descriptor index and attribute count, two bytes
        // each.
        int size = 8;
        // ConstantValue takes a 2-byte name, a 4-byte length and a 2-byte index, which is 8 bytes.
        // Calling newUtf8 here puts attribute names into the pool before it is written, so getSize
        // must cover the same attributes as put.
        if (valueIndex != 0) {
            constantPool.newUTF8("ConstantValue");
            size += 8;
        }
        if ((access & 0x1000) != 0) {
            // Below class file version 49 the synthetic flag is expressed as a Synthetic
            // attribute.
            if ((constantPool.version & 0xFFFF) < 49) {
                constantPool.newUTF8("Synthetic");
                // 6 bytes are the name and length with an empty body; Deprecated is the same.
                size += 6;
            }
        }
        // 0x20000 lies outside the 16-bit access field and only selects the Deprecated attribute.
        if ((access & 0x20000) != 0) {
            constantPool.newUTF8("Deprecated");
            size += 6;
        }
        if (signatureIndex != 0) {
            constantPool.newUTF8("Signature");
            size += 8;
        }
        if (visibleAnnotations != null) {
            constantPool.newUTF8("RuntimeVisibleAnnotations");
            size += 8 + visibleAnnotations.getSize();
        }
        if (invisibleAnnotations != null) {
            constantPool.newUTF8("RuntimeInvisibleAnnotations");
            size += 8 + invisibleAnnotations.getSize();
        }
        if (attributes != null) {
            size += attributes.getSize(
                constantPool,
                null,
                0,
                -1,
                -1);
        }
        return size;
    }

  
    final void put(final ByteVector out) {
        out.putShort(access).putShort(nameIndex).putShort(descriptorIndex);
        // This count must match the attributes written below and the ones sized in getSize.
        int attributeCount = 0;
        if (valueIndex != 0) {
            ++attributeCount;
        }
        if ((access & 0x1000) != 0) {
            if ((constantPool.version & 0xFFFF) < 49) {
                ++attributeCount;
            }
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
            attributeCount += attributes.getCount();
        }
        out.putShort(attributeCount);
        if (valueIndex != 0) {
            out.putShort(constantPool.newUTF8("ConstantValue"));
            out.putInt(2).putShort(valueIndex);
        }
        if ((access & 0x1000) != 0) {
            if ((constantPool.version & 0xFFFF) < 49) {
                out.putShort(constantPool.newUTF8("Synthetic")).putInt(0);
            }
        }
        if ((access & 0x20000) != 0) {
            out.putShort(constantPool.newUTF8("Deprecated")).putInt(0);
        }
        if (signatureIndex != 0) {
            out.putShort(constantPool.newUTF8("Signature"));
            out.putInt(2).putShort(signatureIndex);
        }
        if (visibleAnnotations != null) {
            out.putShort(constantPool.newUTF8("RuntimeVisibleAnnotations"));
            visibleAnnotations.put(out);
        }
        if (invisibleAnnotations != null) {
            out.putShort(constantPool.newUTF8("RuntimeInvisibleAnnotations"));
            invisibleAnnotations.put(out);
        }
        if (attributes != null) {
            attributes.put(
                constantPool,
                null,
                0,
                -1,
                -1,
                out);
        }
    }
}
