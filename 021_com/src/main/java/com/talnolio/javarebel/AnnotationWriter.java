/*
 * Serializes annotation values into byte vectors as they are visited: each visit call appends an
 * optional name index, a one-character tag and constant pool indexes to a buffer shared with any
 * nested writers, and bumps a value count. Nested annotations and arrays reserve a two-byte slot
 * and get a child writer that fills that slot with its own count in visitEnd. Writers linked
 * through next form a list that writeTo or writeAll emits as an attribute body, in reverse link
 * order.
 */
package com.talnolio.javarebel;

final class AnnotationWriter implements AnnotationVisitor {
    /**
     * Names, descriptors and values all go through this pool, and only the indexes it returns are
     * written to the buffer.
     */
    private final ClassSource pool;

    /**
     * Number of values visited so far; a primitive array passed to visit counts as one value.
     */
    private int valueCount;

    /**
     * True when each value is preceded by its element name index; array writers are built with
     * false because array elements carry no names.
     */
    private final boolean named;

    private final ByteVector buffer;

    /**
     * Together with countOffset this locates the two-byte slot that visitEnd fills with
     * valueCount; when it is null, visitEnd writes nothing.
     */
    private final ByteVector countBuffer;

    private final int countOffset;

    /**
     * Links writers into a list that computeSize, writeTo and writeAll walk starting from the
     * head.
     */
    AnnotationWriter next;

    /**
     * Back link set only while writeTo or writeAll runs, so the list can be emitted back to front.
     */
    private AnnotationWriter previous;

    AnnotationWriter(ClassSource writer, boolean named, ByteVector buf,
            ByteVector countBuf, int offset) {
        this.pool = writer;
        this.named = named;
        this.buffer = buf;
        this.countBuffer = countBuf;
        this.countOffset = offset;
    }

    /**
     * @see AnnotationVisitor#visit(String, Object)
     */
    public final void visit(final String name, final Object value) {
        ++valueCount;
        if (named) {
            buffer.putShort(pool.newUtf8(name));
        }
        if (value instanceof String) {
            buffer.put12('s', pool.newUtf8((String) value));
        } else if (value instanceof Byte) {
            buffer.put12('B', pool.newInteger(((Byte) value).byteValue()).index);
        } else if (value instanceof Boolean) {
            buffer.put12('Z', pool.newInteger(((Boolean) value).booleanValue() ? 1 : 0).index);
        } else if (value instanceof Character) {
            buffer.put12('C', pool.newInteger(((Character) value).charValue()).index);
        } else if (value instanceof Short) {
            buffer.put12('S', pool.newInteger(((Short) value).shortValue()).index);
        } else if (value instanceof JavaType) {
            buffer.put12('c', pool.newUtf8(((JavaType) value).getDescriptor()));
        } else if (value instanceof byte[]) {
            byte[] v = (byte[]) value;
            // The array is written inline as one '[' tag with the element count, then a tag and
            // index per element, so {1, 2} becomes '[' 2, 'B' i1, 'B' i2.
            buffer.put12('[', v.length);
            for (int i = 0; i < v.length; i++) {
                buffer.put12('B', pool.newInteger(v[i]).index);
            }
        } else if (value instanceof boolean[]) {
            boolean[] v = (boolean[]) value;
            buffer.put12('[', v.length);
            for (int i = 0; i < v.length; i++) {
                buffer.put12('Z', pool.newInteger(v[i] ? 1 : 0).index);
            }
        } else if (value instanceof short[]) {
            short[] v = (short[]) value;
            buffer.put12('[', v.length);
            for (int i = 0; i < v.length; i++) {
                buffer.put12('S', pool.newInteger(v[i]).index);
            }
        } else if (value instanceof char[]) {
            char[] v = (char[]) value;
            buffer.put12('[', v.length);
            for (int i = 0; i < v.length; i++) {
                buffer.put12('C', pool.newInteger(v[i]).index);
            }
        } else if (value instanceof int[]) {
            int[] v = (int[]) value;
            buffer.put12('[', v.length);
            for (int i = 0; i < v.length; i++) {
                buffer.put12('I', pool.newInteger(v[i]).index);
            }
        } else if (value instanceof long[]) {
            long[] v = (long[]) value;
            buffer.put12('[', v.length);
            for (int i = 0; i < v.length; i++) {
                buffer.put12('J', pool.newLong(v[i]).index);
            }
        } else if (value instanceof float[]) {
            float[] v = (float[]) value;
            buffer.put12('[', v.length);
            for (int i = 0; i < v.length; i++) {
                buffer.put12('F', pool.newFloat(v[i]).index);
            }
        } else if (value instanceof double[]) {
            double[] v = (double[]) value;
            buffer.put12('[', v.length);
            for (int i = 0; i < v.length; i++) {
                buffer.put12('D', pool.newDouble(v[i]).index);
            }
        } else {
            // Any other value goes through the pool's generic constant lookup, and the lookup
            // string maps the returned item's type to its tag character.
            ConstantItem item = pool.newConstant(value);
            buffer.put12(".s.IFJDCS".charAt(item.type), item.index);
        }
    }

    /**
     * @see AnnotationVisitor#visitEnum(String, String, String)
     */
    public final void visitEnum(final String name, final String desc,
            final String value) {
        ++valueCount;
        if (named) {
            buffer.putShort(pool.newUtf8(name));
        }
        // An enum value stores the type descriptor index followed by the constant name index.
        buffer.put12('e', pool.newUtf8(desc)).putShort(pool.newUtf8(value));
    }

    /**
     * @see AnnotationVisitor#visitAnnotation(String, String)
     */
    public final AnnotationVisitor visitAnnotation(final String name,
            final String desc) {
        ++valueCount;
        if (named) {
            buffer.putShort(pool.newUtf8(name));
        }
        // write tag and type, and reserve space for values count
        buffer.put12('@', pool.newUtf8(desc)).putShort(0);
        // The child shares this buffer, so it must receive all of its values before this writer
        // appends again or their bytes interleave; its count slot is the two bytes just reserved.
        return new AnnotationWriter(pool, true, buffer, buffer,
                buffer.length - 2);
    }

    /**
     * @see AnnotationVisitor#visitArray(String)
     */
    public final AnnotationVisitor visitArray(final String name) {
        ++valueCount;
        if (named) {
            buffer.putShort(pool.newUtf8(name));
        }
        // write tag, and reserve space for array size
        buffer.put12('[', 0);
        // Array children are unnamed and count their elements into the reserved slot.
        return new AnnotationWriter(pool, false, buffer, buffer,
                buffer.length - 2);
    }

    /**
     * @see AnnotationVisitor#visitEnd()
     */
    public final void visitEnd() {
        if (countBuffer != null) {
            byte[] data = countBuffer.data;
            // Count is stored big-endian, so 300 values give the bytes 0x01 and 0x2C.
            data[countOffset] = (byte) (valueCount >>> 8);
            data[countOffset + 1] = (byte) valueCount;
        }
    }

    final int computeSize() {
        int size = 0;
        AnnotationWriter aw = this;
        while (aw != null) {
            size += aw.buffer.length;
            aw = aw.next;
        }
        return size;
    }

    final void writeTo(ByteVector cv) {
        // The written length covers the two-byte annotation count plus every buffer, not the four
        // length bytes themselves.
        int size = 2;
        int n = 0;
        AnnotationWriter aw = this;
        AnnotationWriter last = null;
        while (aw != null) {
            n++;
            size += aw.buffer.length;
            // Each writer's count slot is patched here, before any of its bytes are copied out.
            aw.visitEnd();
            aw.previous = last;
            last = aw;
            aw = aw.next;
        }
        cv.putInt(size);
        cv.putShort(n);
        aw = last;
        // Copies from the last linked writer back to the head, so for A.next = B the output is B
        // then A.
        while (aw != null) {
            cv.putByteArray(aw.buffer.data, 0, aw.buffer.length);
            aw = aw.previous;
        }
    }

    static void writeAll(AnnotationWriter[] panns, ByteVector cv) {
        // One byte for the parameter count plus a two-byte annotation count per parameter, so 3
        // parameters start at 7 bytes.
        int size = 1 + 2 * panns.length;
        for (int i = 0; i < panns.length; ++i) {
            // A null entry adds no bytes here and still gets a count of zero written below.
            size += panns[i] == null ? 0 : panns[i].computeSize();
        }
        cv.putInt(size).putByte(panns.length);
        for (int i = 0; i < panns.length; ++i) {
            AnnotationWriter aw = panns[i];
            AnnotationWriter last = null;
            int n = 0;
            while (aw != null) {
                n++;
                aw.visitEnd();
                aw.previous = last;
                last = aw;
                aw = aw.next;
            }
            cv.putShort(n);
            aw = last;
            while (aw != null) {
                cv.putByteArray(aw.buffer.data, 0, aw.buffer.length);
                aw = aw.previous;
            }
        }
    }
}
