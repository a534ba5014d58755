/*
 * Wraps an input stream so that reaching end of data, or an explicit close, closes the underlying
 * stream once and then tells the ResourceCloser listener, if one was given. The open flag tracks
 * the underlying stream and the closed flag tracks a call to close, so reads after end of data
 * quietly return -1 while reads after close throw.
 */
package com.talnolio.javarebel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class EofNotifyingInputStream extends FilterInputStream
{
  private boolean open = true;
  private boolean closed = false;
  private ResourceCloser listener = null;

  public EofNotifyingInputStream(InputStream delegate, ResourceCloser listener)
  {
    super(delegate);
    this.listener = listener;
  }

  public final int read() throws IOException
  {
    int read = -1;
    if (ensureOpen())
    {
      read = super.read();
      notifyIfEndOfStream(read);
    }
    return read;
  }

  public final int read(byte[] b, int off, int len) throws IOException
  {
    int read = -1;
    if (ensureOpen())
    {
      read = super.read(b, off, len);
      notifyIfEndOfStream(read);
    }
    return read;
  }

  public final int read(byte[] b) throws IOException
  {
    int read = -1;
    if (ensureOpen())
    {
      read = super.read(b);
      notifyIfEndOfStream(read);
    }
    return read;
  }

  public final int available() throws IOException
  {
    int available = 0;
    if (ensureOpen())
    {
      available = super.available();
    }
    return available;
  }

  public final void close() throws IOException
  {
    if (!closed)
    {
      closed = true;
      closeUnderlying();
    }
  }

  private void notifyIfEndOfStream(int result) throws IOException
  {
    if (result == -1)
    {
      closeUnderlying();
    }
  }

  private boolean ensureOpen() throws IOException
  {
    // Throws only after close was called; after a plain end of data, open is false but closed is
    // not, so callers get -1 and available gets 0.
    if (!open && closed)
    {
      throw new IOException("Attempted read on closed stream.");
    }
    return open;
  }

  private void closeUnderlying() throws IOException
  {
    // The open check makes this run once, so a close after end of data neither closes the delegate
    // nor notifies the listener again.
    if (open)
    {
      super.close();
      open = false;
      if (listener != null)
      {
        listener.close();
      }
    }
  }

}
