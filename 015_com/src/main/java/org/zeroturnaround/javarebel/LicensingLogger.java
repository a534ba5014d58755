/*
 * Declares logging for licensing messages at error, warn, info, debug and trace levels. Each level
 * has a format-with-arguments form and a message-with-Throwable form. Error, warn and info also
 * have Echo variants.
 */
package org.zeroturnaround.javarebel;

/**
 * Logger for licensing messages.
 * 
 */
public interface LicensingLogger {

	public void error(Throwable e);

	public void error(String format, Object... args);

	public void error(String message, Throwable e);

	public void warn(String format, Object... args);

	public void warn(String message, Throwable e);

	public void info(String format, Object... args);

	public void info(String message, Throwable e);

	public void debug(String format, Object... args);

	public void debug(String message, Throwable e);

	public void trace(String format, Object... args);

	public void trace(String format, Throwable e);

	/**
	 * Returns a logger tied to the given prefix; how the prefix is applied is up to the
	 * implementation.
	 */
	public interface Factory {

		public LicensingLogger prefix(String prefix);
	};

	public void errorEcho(Throwable e);

	public void errorEcho(String format, Object... args);

	public void errorEcho(String message, Throwable e);

	public void warnEcho(String message, Object... args);

	public void warnEcho(String message, Throwable e);

	public void infoEcho(String format, Object... args);

	public void infoEcho(String message, Throwable e);

}
