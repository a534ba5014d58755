package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Entry content is supplied as a file rather than as bytes or a stream.
 */
public interface ResourceWriter {
  /**
   * Writes an entry.
   * 
   * @param name entry name
   * @param content new content of the entry
   * @throws IOException if writing fails
   */
  public void writeEntry(String name, File content) throws IOException;
}
