/*
 * Outlet for log text at warn, info, error and debug level, or tagged with a context string.
 */
package com.talnolio.javarebel;

/**
 * Sink for log messages.
 */
public interface MessageSink {
	
	public void logWarn(String m);
	
	public void logInfo(String m);
	
	public void logError(String m);
	
	public void logDebug(String m);

	public void logWithContext(String context, String m);

}
