/*
 * Appender lifecycle with start, stop and status checks, and append2 to write a LogRequest.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public interface LogAppender {

	void start() throws IOException;

	boolean isStarted();

	void stop();

	boolean isStopped();

	void append2(LogRequest request) throws IOException;
}
