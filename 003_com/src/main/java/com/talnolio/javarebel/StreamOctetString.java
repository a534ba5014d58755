/*
 * Exposes the content of a BER stream through a SegmentInputStream, or reads all of it into a
 * BerOctetString.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;

public class StreamOctetString implements StreamSource {

  private BerInputStream stream;

  StreamOctetString(
      BerInputStream stream) {
    this.stream = stream;
  }

  public InputStream openStream() {
    return new SegmentInputStream(stream);
  }

  /**
   * Reads a freshly opened stream to its end; an IOException becomes IllegalStateException
   * carrying its message.
   */
  public DerObject getOctetString() {
    try {
      return new BerOctetString(StreamUtil.readAll(openStream()));
    } catch (IOException e) {
      throw new IllegalStateException("IOException converting stream to byte array: " + e.getMessage());
    }
  }

}
