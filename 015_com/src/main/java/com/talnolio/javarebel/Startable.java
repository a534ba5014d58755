package com.talnolio.javarebel;

import java.io.IOException;

/**
 * An object with an explicit lifecycle.
 */
public interface Startable {
	
	/** 
	 * Start this lifecycle activity.
	 * @throws IOException if it cannot start.
	 */
	void start() throws IOException;
	
	/** @return true if started. */
	boolean isStarted();
}
