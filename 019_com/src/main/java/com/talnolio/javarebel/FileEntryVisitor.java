package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * A callback for entries found while walking a directory.
 */
public interface FileEntryVisitor {
  /**
   * Processes the entry with the given relative <em>path</em> and its <code>file</code>.
   */
  public void visit(String path, File file) throws IOException;
}
