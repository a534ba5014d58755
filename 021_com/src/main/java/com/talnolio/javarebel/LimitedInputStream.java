package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;

/**
 * A minimal input stream wrapper class that can be used to limit the
 * amount of data read from another input stream.
 * <p>
 * A new LimitedInputStream can be constructed by providing the input
 * stream to wrap and a limit.  For example:
 * <p>
 * <pre>
 *   LimitedInputStream limitedIn =
 *     new LimitedInputStream(fooIn, 100);
 * </pre>
 * <p>
 * The resulting stream will only return the first 100 bytes of data
 * from the input stream 'fooIn'.  Attempts to read past the configured
 * limit on the stream will return '-1', indicating the end of the
 * stream - even if additional data is available from the wrapped input
 * stream.
 */
public final class LimitedInputStream extends InputStream {

  /** The maximum limit to return from the wrapped stream */
  private long limit;

  /** A flag used to indicate if this stream has been closed */
  private boolean closed = false;

  /** The input stream to read from */
  private InputStream delegate = null;

  /** The total number of bytes read from this stream */
  private long position = 0;


  /**
   * Create a new LimitedInputStream to perform finite reads
   * from the provided InputStream. 
   * 
   * @param in The stream to wrap.
   * @param limit The limit to apply.
   */
  public LimitedInputStream( InputStream in, long limit ) {
    delegate = in;
    this.limit = limit;	
  }

  /**
   * Close the stream.
   */
  public void close() throws IOException {
    if ( !closed ) {
      try {
        // closed is set even if releasing throws, so a second close does nothing.
        // Reads what is left up to the bound, so the wrapped stream stays usable.
        byte[] rest = new byte[1024];
        while (read(rest) >= 0) {
        }
      } finally {
        closed = true;
      }
    }
  }

  /**
   * Read a byte from the stream.  Note that the bytes provided by this
   * method are unsigned, and therefore could be any number from 0-255.
   * If the caller needs a signed byte, they will need to cast the result 
   * to 'byte'.  <strong>However, the return value of -1 will always indicate
   * the end of the stream.</strong>  That is, -1 will only be returned, and
   * should only be checked for, if the end of the stream has been reached.
   * Failing to use the return byte from this method correctly can result 
   * in a loss of data.
   */
  public int read() throws IOException {
    // Once position reaches limit, -1 is returned whatever the wrapped stream still holds.
    if ( !closed ) {
      if ( position < limit ) {
        // position advances before the wrapped read, so every call counts against the limit.
        position++;
        return delegate.read();
      }
      return -1;
    } 
    else {
      throw new IOException( "Attempted read from closed stream." );
    }
  }

  /**
   * Read bytes from the stream. 
   * 
   * @param b - the byte array to read into.
   * @param off - the start offset of the data.
   * @param len - the maximum number of bytes to read.
   */
  public int read( byte[] b, int off, int len ) throws IOException {
    if ( !closed ) {
      if ( position >= limit ) {
        return -1;
      }
      else if ( position + len > limit ) {
        // The cast cannot overflow: the bytes left before the limit are fewer than len here.
        len = (int)( limit - position );
      }
      int count = delegate.read( b, off, len );
      position += count;
      return count;
    } 
    else {
      throw new IOException( "Attempted read from closed stream." );
    }
  }

  /**
   * Read bytes from the stream.
   * 
   * @param b - the byte array to read into.
   */
  public int read( byte[] b ) throws IOException {
    return read( b, 0, b.length );
  }

  /**
   * Skips the requested number of bytes in the stream if they exist.  
   * Returns the number of bytes skipped, or zero if the end of the
   * stream has been reached.
   * 
   * @param n The number of bytes to skip.
   * @return The number skipped, or zero if the end of stream is reached.
   */
  public long skip( long n ) throws IOException {
    // Skips at most the bytes left before the limit; a zero or negative count leaves position
    // unchanged.
    long len = Math.min( n, limit - position );
    long count = delegate.skip( len );
    if ( count > 0 ) {
      position += count;
    }
    return count;
  }

  public int available() throws IOException {
    if ( closed ) {
      return 0;
    }
    int available = delegate.available();
    // The reported count is capped at the bytes left before the limit.
    if ( ( position + available ) > limit ) {
      available = (int)( limit - position );
    }
    return available;
  }
}
