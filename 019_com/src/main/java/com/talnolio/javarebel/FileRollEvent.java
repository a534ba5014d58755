package com.talnolio.javarebel;

import java.io.File;

/**
 * File roll event with synchronous notification on completion.
 */
class FileRollEvent extends LogEvent {
  final File file;
  /**
   * Set by the writer thread while holding this object's monitor. Waiters must read it
   * synchronized on the same object.
   */
  boolean done = false;

  FileRollEvent(File file) {
    this.file = file;
  }

  boolean isDone() {
    return done;
  }

  void markDone() {
    done = true;
  }
}
