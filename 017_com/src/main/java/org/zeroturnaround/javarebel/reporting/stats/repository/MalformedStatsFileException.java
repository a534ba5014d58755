/*
 * A checked subtype of IOException, so any IOException handler also catches it; its four
 * constructors pass the message and cause straight to the parent.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.io.IOException;

public class MalformedStatsFileException extends IOException{

	public MalformedStatsFileException() {
		super();
	}

	public MalformedStatsFileException(String message) {
		super(message);
	}

	public MalformedStatsFileException(String message, Throwable cause) {	
		super(message, cause);
	}

	public MalformedStatsFileException(Throwable cause) {
		super(cause);
	}
}
