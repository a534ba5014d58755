package com.talnolio.jrebelbase;

class StackTraceHolder extends Throwable {
  
  private static final long serialVersionUID = 1L;

  StackTraceHolder(String message, StackTraceElement[] stack) {
    super(message);
    // Replaces its own trace with the recorded one, so logging shows where the event happened.
    setStackTrace(stack);
  }
}
