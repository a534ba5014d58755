package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Called when traversing the files.
 *
 */
public interface FileEntryHandler {

  /**
   * path is relative with '/' separators, and directories end with '/'. walkFiles rethrows an
   * IOException unchecked.
   */
  void visit(String path, File file) throws IOException;

}
