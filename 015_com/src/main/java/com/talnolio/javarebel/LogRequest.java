/*
 * Base log request naming its target appenders; the text and byte requests extend it.
 */
package com.talnolio.javarebel;

public class LogRequest {

	public final LogAppender[] appenders;

	public LogRequest(LogAppender[] appenders) {
		this.appenders = appenders;
	}
}
