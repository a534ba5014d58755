/*
 * Log event naming the file the current log is moved to.
 */
package com.talnolio.javarebel;

import java.io.File;

class RotateLogRequest extends LogEvent {

  RotateLogRequest(File file) {
    this.file = file;
  }

  final File file;

}
