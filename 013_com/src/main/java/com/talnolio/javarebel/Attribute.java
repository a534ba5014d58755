package com.talnolio.javarebel;

/**
 * An attribute kept as raw bytes and written back unchanged. Lists are chained through next.
 */
public class Attribute {

    /**
     * The type of this attribute.
     */
    public final String type;

    /**
     * The raw value of this attribute.
     */
    byte[] content;

    /**
     * The next attribute in this attribute list. May be <tt>null</tt>.
     */
    Attribute next;

    /**
     * The default implementation of this method always returns <tt>false</tt>.
     */
    public boolean isPassThrough() {
        return false;
    }

    /**
     * Reads a {@link #type type} attribute. Returns a <i>new</i>
     * {@link Attribute} object, of type {@link #type type}, holding a copy of
     * the <tt>len</tt> bytes starting at the given offset, in the given class reader.
     */
    protected Attribute read(final ClassReader cr, int off, final int len,
                             final char[] buf, final int codeOff, final Label[] labels) {
        Attribute attr = new Attribute(type);
        attr.content = new byte[len];
        // Copies the bytes, so the attribute does not depend on the reader's array.
        System.arraycopy(cr.bytes, off, attr.content, 0, len);
        return attr;
    }

    /**
     * Returns the byte array form of this attribute.
     */
    protected ByteVector write(final ClassWriter byteCodeWriter,
                               final byte[] code, final int len, final int maxStack,
                               final int maxLocals) {
        ByteVector v = new ByteVector();
        // Shares content rather than copying it, so changes to the returned vector's data change
        // this attribute.
        v.buffer = content;
        v.position = content.length;
        return v;
    }

    /**
     * Constructs a new empty attribute.
     */
    protected Attribute(final String type) {
        this.type = type;
    }

    protected Label[] getPrototypes() {
        return null;
    }

    /**
     * Returns the number of attributes in the list that begins with this
     * attribute.
     */
    final int countAttributes() {
        Attribute a = this;
        int n = 0;
        while (a != null) {
            ++n;
            a = a.next;
        }
        return n;
    }

    /**
     * Computes the size of a list of attributes.
     */
    final int computeSize(final ClassWriter byteCodeWriter,
                          final byte[] code, final int len, final int maxStack, final int maxLocals) {
        Attribute a = this;
        int size = 0;
        while (a != null) {
            // Registering the name here puts its constant pool entry in place before the sizes are
            // summed.
            byteCodeWriter.newUTF8(a.type);
            // 6 covers the u2 name index plus the u4 length that putAttributes writes. A 10-byte
            // content counts as 16.
            size += a
                    .write(byteCodeWriter, code, len, maxStack, maxLocals).position + 6;
            a = a.next;
        }
        return size;
    }

    /**
     * Writes a list of attributes.
     */
    final void putAttributes(final ClassWriter byteCodeWriter,
                             final byte[] code, final int len, final int maxStack,
                             final int maxLocals, final ByteVector out) {
        Attribute a = this;
        while (a != null) {
            ByteVector b = a.write(byteCodeWriter, code, len, maxStack,
                    maxLocals);
            // The header written here must stay in step with the 6 bytes counted in computeSize.
            out.putShort(byteCodeWriter.newUTF8(a.type)).putInt(b.position);
            out.putBytes(b.buffer, 0, b.position);
            a = a.next;
        }
    }
}
