package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Utility interface for I/O operations that may need IOException handling.
 * 
 */
public interface IoAction {
	
	/**
	 * This lets callers pass a block that throws IOException as a single object.
	 */
	void execute() throws IOException;
	
}
