package com.talnolio.javarebel;

import java.util.Collection;

/**
 * A sink that is notified about new jar entry names for plugins.
 */
interface EntryNameSink {
  /**
   * Receives the non-directory entry names of one jar each time a source is opened.
   */
  void addEntryNames(Collection<String> entryNames);
}
