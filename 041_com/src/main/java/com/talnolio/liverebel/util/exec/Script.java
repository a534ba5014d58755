package com.talnolio.liverebel.util.exec;

import java.io.File;
import java.io.IOException;

/**
 * Name, source and timeout of one script; a timeout of zero or less means the one-hour default
 * applies.
 */
public class Script {

	private static final long DEFAULT_TIMEOUT = 60*60*1000; // 1h
	
	private final String name;
	private final ScriptSource source;
	private long timeout = -1;
	
	
	public Script(String name, ScriptSource source) {
		this.name = name;
		this.source = source;
	}
	
	public Script(String name, ScriptSource source, long timeout) {
		this.name = name;
		this.source = source;
		this.timeout = timeout;
	}
	
	public boolean hasValidSource() {
		return source.isValidSource();
	}
	
	public String getSourceString() throws IOException {
		return source.getSource();
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * An unset (-1) or non-positive timeout resolves to DEFAULT_TIMEOUT, so callers always get a
	 * positive value.
	 */
	public long getTimeout() {
		return timeout > 0 ? timeout : DEFAULT_TIMEOUT;
	}
	
	public boolean fillFile(File file) throws IOException {
		return source.fillFile(file);
	}
	
	public String toString() {
		return "Script: " + name + " [timeout = " + timeout + "ms, " + "s = " + source + "" ;
	}
	
	/**
	 * Sets script timeout, if it is not already set by constructor (default 1h). If negative or zero, the default is set. 
	 */
	public void setTimeout(long timeout) {
		// A positive constructor timeout is kept; a constructor value of 0 still lets this call
		// set one.
		if (this.timeout <= 0) // was not already set
			this.timeout = timeout > 0 ? timeout : DEFAULT_TIMEOUT;			
	}
}
