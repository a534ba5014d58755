package com.talnolio.javarebel;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link FilterOutputStream} that encodes data to Base64 or decodes it
 * from Base64, depending on what the options argument specifies.
 */
public class Base64OutputStream extends FilterOutputStream {

  private boolean encode;
  private int bufferPos;
  private byte[] buffer;
  private int bufferSize;
  private int lineLength;
  private boolean breakLines;
  private byte[] outBuffer;
  private boolean passThrough;
  private int options;
  private byte[] alphabet;
  private byte[] decodabet;

  /**
   * Constructs a {@link Base64OutputStream} in ENCODE or DECODE mode.
   * 
   * @param out
   *          the <code>OutputStream</code> to encode-to or decode-to
   * @param opts
   *          specified options
   */
  public Base64OutputStream(final OutputStream out, int opts) {
    super(out);
    // Option bit 8 turns line breaks off. Bit 1 selects encoding; otherwise the stream decodes.
    this.breakLines = (opts & 8) != 8;
    this.encode = (opts & 1) == 1;
    // Three raw bytes make four characters when encoding. Four characters make at most three bytes
    // when decoding.
    this.bufferSize = encode ? 3 : 4;
    this.buffer = new byte[bufferSize];
    this.bufferPos = 0;
    this.lineLength = 0;
    this.passThrough = false;
    // Four bytes hold either one encoded group of four characters or up to three decoded bytes.
    this.outBuffer = new byte[4];
    this.options = opts;
    this.alphabet = Base64Encoder.getAlphabet(opts);
    this.decodabet = Base64Encoder.getDecodabet(opts);
  }

  /**
   * Writes the byte to the output stream after converting to/from Base64
   * notation. When encoding, bytes are buffered three at a time before the
   * output stream actually gets a write() call. When decoding, bytes are
   * buffered four at a time.
   * 
   * @param theByte
   *          the byte to write
   * @throws IOException on I/O error
   */
  public void write(int theByte) throws java.io.IOException {
    // Encoding suspended?
    if (passThrough) {
      this.out.write(theByte);
      return;
    }
    // Encode?
    if (encode) {
      buffer[bufferPos++] = (byte) theByte;
      if (bufferPos >= bufferSize) {
        // Enough to encode.
        out.write(Base64Encoder.encodeChunk(outBuffer, buffer, bufferSize, options));
        // Each chunk emits four characters, so a newline follows every 19 chunks (57 input bytes,
        // 76 characters).
        lineLength += 4;
        if (breakLines && lineLength >= 76) {
          out.write('\n');
          lineLength = 0;
        } // end if: end of line
        bufferPos = 0;
      } // end if: enough to output
    } else {
      // Else, Decoding
      if (decodabet[theByte & 0x7f] > -5) {
        buffer[bufferPos++] = (byte) theByte;
        if (bufferPos >= bufferSize) {
          // Enough to output.
          int len = Base64Encoder.decodeChunk(buffer, 0, outBuffer, 0, options);
          out.write(outBuffer, 0, len);
          bufferPos = 0;
        } // end if: enough to output
      } else if (decodabet[theByte & 0x7f] != -5) {
        // Silently skip entries marked -5, otherwise signal error.
        throw new java.io.IOException("Invalid character in Base64 data.");
      }
    } // end else: decoding
  } // end write

  /**
   * Calls {@link #write(int)} repeatedly until the source has been consumed.
   * 
   * @param theBytes
   *          array from which to read bytes
   * @param off
   *          offset for array
   * @param len
   *          max number of bytes to read into array
   * @throws IOException on I/O error
   */
  public void write(byte[] theBytes, int off, int len) throws java.io.IOException {
    // Encoding suspended?
    if (passThrough) {
      this.out.write(theBytes, off, len);
      return;
    }

    // Just plain old loop
    for (int i = 0; i < len; i++) {
      // Each byte goes through write(int), so grouping and line breaks apply across calls.
      write(theBytes[off + i]);
    }
  }

  /**
   * Pads the buffer without closing the stream.
   * 
   * @throws IOException on I/O error
   */
  public void flushBuffer() throws IOException {
    // In encode mode, one or two leftover bytes are written as a final padded group. In decode
    // mode, leftover characters mean the input was not a multiple of four.
    if (bufferPos > 0) {
      if (encode) {
        out.write(Base64Encoder.encodeChunk(outBuffer, buffer, bufferPos, options));
        bufferPos = 0;
      } else {
        throw new IOException("Base64 input not properly padded.");
      }
    }
  } // end flush

  /**
   * Flushes and closes the stream.
   * 
   * @throws IOException on I/O error
   */
  public void close() throws java.io.IOException {
    // 1. Ensure that pending characters are written
    flushBuffer();

    // 2. Actually close the stream
    super.close();

    // After close, any further write throws a NullPointerException.
    buffer = null;
    out = null;
  } // end close

}
