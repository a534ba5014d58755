/*
 * Contract for log destinations: start, query state, stop, and accept events.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public interface LogTarget {

  void start() throws IOException;

  boolean isStarted();

  void stop();

  boolean isStopped();

  void write(LogEvent event) throws IOException;

}
