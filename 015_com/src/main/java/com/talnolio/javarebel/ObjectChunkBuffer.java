package com.talnolio.javarebel;

import java.lang.reflect.Array;
import java.util.List;

/**
 * Accumulates Object values (references) in a chain of growing chunks.
 */
public final class ObjectChunkBuffer
{
    private final static int DOUBLE_GROW_LIMIT = 16384;
    private final static int QUARTER_GROW_LIMIT = 262144;

    private Object[] buffer;

    private ChunkNode<Object[]> head, tail;

    private int totalLength;

    public ObjectChunkBuffer() { }

    public final Object[] getBuffer() {
        consolidate();
        if (buffer == null) {
            buffer = new Object[12];
        }
        return buffer;
    }

    public final Object[] copyToBuffer(Object[] buffered, int ptr) {
        consolidate();
        if (buffer == null || buffer.length < ptr) {
            buffer = new Object[Math.max(12, ptr)];
        }
        System.arraycopy(buffered, 0, buffer, 0, ptr);
        return buffer;
    }

    public final Object[] addChunk(Object[] fullChunk)
    {
        ChunkNode<Object[]> next = new ChunkNode<Object[]>(fullChunk, null);
        if (head == null) {
            head = tail = next;
        } else {
            tail.setNext(next);
            tail = next;
        }
        int len = fullChunk.length;
        totalLength += len;

        // double size if necessary:
        if (len < DOUBLE_GROW_LIMIT) { // double small chunks
            len += len;
        } else if (len < QUARTER_GROW_LIMIT) { // grow large chunks by 25%
            len += len >> 2;
        }
        return new Object[len];
    }

    public final Object[] concatWithBuffer(Object[] buffered, int ptr)
    {
        int last = totalLength + ptr;
        Object[] result = new Object[last];
        copyAll(result, last, buffered, ptr);
        consolidate();
        return result;
    }

    @SuppressWarnings("unchecked")
    public final <T> T[] toTypedArray(Object[] buffered, int ptr, Class<T> targetType)
    {
        int last = totalLength + ptr;
        T[] result = (T[]) Array.newInstance(targetType, last);
        // now, do actual copying:
        copyAll(result, last, buffered, ptr);
        consolidate();
        return result;
    }

    public final void drainInto(Object[] buffered, int ptr, List<Object> output)
    {
        for (ChunkNode<Object[]> next = head; next != null; next = next.next()) {
            Object[] curr = next.value();
            for (Object o : curr) {
                output.add(o);
            }
        }
        for (int i = 0; i < ptr; ++i) {
            output.add(buffered[i]);
        }
        consolidate();
    }

    /*
    /**********************************************************************
    /* Extended API
    /**********************************************************************
     */

    /**
     * @return Length of the segment buffer (if any)
     */
    public final int getBufferLength()
    {
        return (buffer == null) ? 0 : buffer.length;
    }

    /**
     * @return Total length of accumulated chunks, if any
     */
    public final int getTotalLength()
    {
        return totalLength;
    }

    /*
    /**********************************************************************
    /* Internal methods
    /**********************************************************************
     */

    /**
     * Drops all chunks, keeping the last one (if any) as the buffer for reuse.
     */
    protected final void consolidate()
    {
        if (tail != null) {
            buffer = tail.value();
        }
        // either way, wipe the slate clean:
        head = tail = null;
        totalLength = 0;
    }

    /**
     * Helper method used to copy all contents of all buffer chunks into
     * given target Object array.
     */
    protected final void copyAll(Object totalResult, int last,
            Object[] buffered, int ptr)
    {
        int offset = 0;
        for (ChunkNode<Object[]> next = head; next != null; next = next.next()) {
            Object[] block = next.value();
            int len = block.length;
            System.arraycopy(block, 0, totalResult, offset, len);
            offset += len;
        }
        System.arraycopy(buffered, 0, totalResult, offset, ptr);
        offset += ptr;
        if (offset != last) {
            throw new IllegalStateException("Should have gotten "+last+" entries, got "+offset);
        }
    }
}
