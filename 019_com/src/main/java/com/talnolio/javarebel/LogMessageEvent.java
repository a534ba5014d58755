/*
 * Queue event holding one formatted log line; encrypted makes the writer emit it as an enciphered
 * base64 block, and levelConfigured lets the writer skip its own level check.
 */
package com.talnolio.javarebel;

class LogMessageEvent extends LogEvent {
  final int level;
  final String threadName;
  final String message;
  final String loggerName;
  final boolean encrypted;
  final boolean levelConfigured;

  LogMessageEvent(int level, String threadName, String message, String loggerName, boolean encrypted,
      boolean levelConfigured) {
    this.level = level;
    this.threadName = threadName;
    this.message = message;
    this.loggerName = loggerName;
    this.encrypted = encrypted;
    this.levelConfigured = levelConfigured;
  }
}
