package com.talnolio.javarebel;

/**
 * A marker type; LogWriter dispatches on the subclass with instanceof.
 */
class LogEvent {
  // currently - only a tagging supertype
}
