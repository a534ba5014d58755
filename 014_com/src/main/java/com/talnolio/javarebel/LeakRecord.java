/*
 * Holds the message and throwable to report for a leak; isOpen treats a record with no descriptor
 * as still open.
 */
package com.talnolio.javarebel;

import java.io.FileDescriptor;

class LeakRecord {

	final String message;
	final FileDescriptor descriptor;
	final Throwable throwable;
	
	LeakRecord(String msg, FileDescriptor fd, Throwable t) {
		this.message = msg;
		this.throwable = t;
		this.descriptor = fd;
	}
	
	boolean isOpen() {
		return descriptor == null || descriptor.valid();
	}
}
