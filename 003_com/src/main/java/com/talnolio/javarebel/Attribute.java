/*
 * Models class-file attributes as a singly linked list threaded through next, where the head node
 * measures and writes the whole chain. Both computeLength and writeAll call serialize on every
 * node and look up the attribute name in the constant pool. The base type keeps raw bytes in data
 * and writes them back unchanged.
 */
package com.talnolio.javarebel;

/**
 * Represents an attribute in a Java class.
 */
public class Attribute {
    public final String name;

    byte[] data;

    /**
     * Following attribute in the chain; null ends the list that count, computeLength and writeAll
     * walk from this node.
     */
    Attribute next;

    protected Attribute(String name) { this.name = name; }

    public boolean isEmpty() { return false; }

    protected Label[] getExceptions() { return null; }

    /**
     * Copies len raw bytes starting at off out of the source array; this base version ignores the
     * code offset, char buffer and labels.
     */
    protected Attribute copyRange(ByteSource data, int off, int len, char[] buf, int codeOff, Label[] labels) {
        Attribute attr = new Attribute(this.name);
        attr.data = new byte[len];
        System.arraycopy(data.data, off, attr.data, 0, len);
        return attr;
    }

    protected ByteVector serialize(ConstantPool pool, byte[] code, int len, int maxStack, int maxLocals) {
        ByteVector vector = new ByteVector();
        // The vector wraps the data array itself rather than a copy, with position set to its
        // length so callers read the full payload.
        vector.data = data;
        vector.position = data.length;
        return vector;
    }

    final int count() {
        int count = 0;
        Attribute attr = this;
        while (attr != null) {
            count += 1;
            attr = attr.next;
        }
        return count;
    }

    final int computeLength(ConstantPool pool, byte[] code, int len, int maxStack, int maxLocals) {
        int size = 0;
        Attribute attr = this;
        while (attr != null) {
            pool.newUTF8(attr.name);
            // Each entry adds six header bytes, a 2-byte name index and a 4-byte length, so a
            // 10-byte payload counts as 16.
            size += attr.serialize(pool, code, len, maxStack, maxLocals).position + 6;
            attr = attr.next;
        }
        return size;
    }

    final void writeAll(ConstantPool pool, byte[] code, int len, int maxStack, int maxLocals, ByteVector out) {
        ByteVector attrVector;
        Attribute attr = this;
        while (attr != null) {
            attrVector = attr.serialize(pool, code, len, maxStack, maxLocals);
            out.putShort(pool.newUTF8(attr.name)).putInt(attrVector.position);
            out.putBytes(attrVector.data, 0, attrVector.position);
            attr = attr.next;
        }
    }
}
