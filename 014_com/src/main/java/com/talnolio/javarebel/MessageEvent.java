/*
 * Immutable record of one queued log message. It holds the level, thread, text and logger name,
 * whether it is encrypted, and whether the logger's level was known when queued.
 */
package com.talnolio.javarebel;

class MessageEvent extends LogEvent {

	final int level;
	final String threadName;
	final String message;
	final String loggerName;
	final boolean encrypted;
	final boolean levelConfigured;

	MessageEvent(int level, String threadName, String message, String loggerName, boolean encrypted, boolean isLevelConfigured) {
		this.level = level;
		this.threadName = threadName;
		this.message = message;
		this.loggerName = loggerName;
		this.encrypted = encrypted;
		this.levelConfigured = isLevelConfigured;
	}

}
