/*
 * Queued log entry holding the level, thread name, formatted message and logger name. It also
 * carries two flags: encrypted, set by traceCrypt, and levelSet, set when the logger's level was
 * already resolved.
 */
package com.talnolio.javarebel;

class LogRecord extends com.talnolio.javarebel.LogTask {

  final int level;

  final String threadName;

  final String message;

  final String loggerName;

  final boolean encrypted;
  
  final boolean levelSet;

  LogRecord(int level, String threadName, String message, String loggerName, boolean encrypted, boolean levelSet) {
    this.level = level;
    this.threadName = threadName;
    this.message = message;
    this.loggerName = loggerName;
    this.encrypted = encrypted;
    this.levelSet = levelSet;
  }
}
