/*
 * A text log request with a threshold, source, message and category for its appenders, plus
 * encrypted and forced flags set once at construction.
 */
package com.talnolio.javarebel;

public class TextLogRequest extends LogRequest {

	public final String category;
	public final String message;
	public final String source;
	public final int threshold;

	public final boolean encrypted;
	public final boolean forced;

	TextLogRequest(LogAppender[] appenders, int threshold, String source, String message, String category, boolean encrypted, boolean forced) {
		super(appenders);
		this.threshold = threshold;
		this.source = source;
		this.message = message;
		this.category = category;

		this.encrypted = encrypted;
		this.forced = forced;
	}
}
