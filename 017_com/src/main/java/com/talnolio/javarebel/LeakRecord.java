/*
 * Holds the message and Throwable that LeakTracker logs when it reports an object.
 */
package com.talnolio.javarebel;

class LeakRecord {
  final String message;
  final Throwable error;

  LeakRecord(String message, Throwable error) {
    this.message = message;
    this.error = error;
  }
}
