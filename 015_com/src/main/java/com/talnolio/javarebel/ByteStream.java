/*
 * Contract for a stream that reads into and writes from ByteSource buffers, describes its origin
 * (location, source, offset, label, description, size) and exposes its state and backing data.
 * BufferedStream implements it in memory, returning fixed values for most descriptive queries.
 */
package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Generic byte stream interface: offsets, read and write, location, size.
 */

public interface ByteStream {

    public void flush() throws IOException;

    public void close() throws IOException;

    public int read(ByteSource b) throws IOException;

    public int write(ByteSource b) throws IOException;

    public int writeGather(ByteSource b1, ByteSource b2, ByteSource b3) throws IOException;

    public String getLocation();

    public String getSource();

    public int getOffset();

    public String getLabel();

    public String getDescription();

    public int getSize();

    public boolean isReadable();

    public boolean isBlocking();

    public boolean canSkipTo(long offset) throws IOException;

    public boolean canRewindTo(long offset) throws IOException;

    public boolean isOpen();

    public Object getData();

    public boolean isDirect();

    public boolean isPersistent();

    public void sync() throws IOException;
}
