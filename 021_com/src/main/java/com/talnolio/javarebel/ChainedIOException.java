/*
 * An IOException that carries a cause and still reports it on runtimes where Throwable has no
 * cause support. The cause is kept in a field that getCause returns. It is also registered through
 * initCause when that method can be found reflectively. printStackTrace prints the cause itself
 * only when the stack trace API is absent.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;

public class ChainedIOException extends IOException {
	private final Throwable cause;
	/**
	 * Cached Class of Throwable, filled on first use by the cause-taking constructor.
	 */
	private static Class throwableClass;
	
	public ChainedIOException() {
		this.cause = null;
	}
	
	public ChainedIOException(String s) {
		super(s);
		this.cause = null;
	}
	
	public ChainedIOException(String msg, Throwable cause) {
		super(msg);
		this.cause = cause;
		// A failed reflective initCause is ignored, since the cause field still serves getCause.
		try {
			Class[] args = new Class[]{throwableClass == null ? (throwableClass = classForName("java.lang.Throwable")) :
					throwableClass};
			Method initCauseMethod = (throwableClass == null ? (throwableClass = classForName("java.lang.Throwable")) :
					throwableClass).getMethod("initCause", args);
			initCauseMethod.invoke(this, new Object[]{cause});
		} catch (Exception exception) {
			// ignored
		}
	}
	
	public Throwable getCause() {
		return this.cause;
	}
	
	public void printStackTrace() {
		printStackTrace(System.err);
	}
	
	public void printStackTrace(PrintStream s) {
		// When getStackTrace exists, the inherited trace already prints the cause through
		// getCause; otherwise the catch prints it after a Caused by prefix. The PrintWriter
		// overload follows the same rule.
		try {
			Class[] args = new Class[]{};
			Method getStackTraceMethod = this.getClass().getMethod("getStackTrace", args);
			super.printStackTrace(s);
		} catch (Exception exception) {
			super.printStackTrace(s);
			if (this.cause != null) {
				s.print("Caused by: ");
				this.cause.printStackTrace(s);
			}
		}
	}
	
	public void printStackTrace(PrintWriter s) {
		try {
			Class[] args = new Class[0];
			Method getStackTraceMethod = getClass().getMethod("getStackTrace", new Class[0]);
			super.printStackTrace(s);
		} catch (Exception exception) {
			super.printStackTrace(s);
			if (this.cause != null) {
				s.print("Caused by: ");
				this.cause.printStackTrace(s);
			}
		}
	}
	
	private static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}
}
