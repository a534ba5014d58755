package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Opens the content of the wrapped stream as binary content.
 */
public class SourceOpener implements RewriteMarker {

  private BerInputStream source;

  SourceOpener(BerInputStream source) {
    this.source = source;
  }

  /**
   * @return binary content read from the source
   */
  public BinaryContent open() {
    try {
      return new ByteArrayContent(source.readAllObjects(), false);
    } catch (IOException e) {
      throw new IllegalStateException(e.getMessage());
    }
  }
}
