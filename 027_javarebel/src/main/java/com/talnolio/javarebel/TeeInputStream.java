/*
 * Passes reads from the wrapped stream through unchanged while copying each byte obtained by a
 * read call into a ByteSink.
 */
package com.talnolio.javarebel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that outputs the data to other stream as well.
 * 
 */
final class TeeInputStream extends FilterInputStream {

  private InputStream input;
  private ByteSink output;
  
  public TeeInputStream(final InputStream input, final ByteSink output) {
    super(input);
    
    this.input = input;
    this.output = output;
  }
  
  public final int read(byte[] b, int off, int len) throws IOException {
    int res = input.read(b, off, len);
    // Only positive counts are copied, so -1 at end of stream and 0 for a zero-length request
    // write nothing.
    if (res > 0) {
      output.write(b, off, res);
    }
    return res;
  }
  
  public final int read() throws IOException {
    int res = input.read();
    // -1 marks end of stream, so only byte values 0 to 255 reach the sink.
    if (res >= 0) {
      output.write(res);
    }
    return res;
  }
  
  public final int read(byte[] b) throws IOException {
    int res = input.read(b);
    if (res > 0) {
      output.write(b, 0, res);
    }
    return res;
  }
}
