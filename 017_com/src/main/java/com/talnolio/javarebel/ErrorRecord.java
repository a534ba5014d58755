/*
 * Holds the message, optional descriptor and error of one registration. The descriptor counts as
 * valid when it is absent or still open.
 */
package com.talnolio.javarebel;

import java.io.FileDescriptor;

/** A simple immutable structure */
class ErrorRecord{
	final String message;
	final FileDescriptor descriptor;
	final Throwable error;

	ErrorRecord(String message, FileDescriptor descriptor, Throwable error){
		this.message = message;
		this.error = error;
		this.descriptor = descriptor;
	}

	boolean isDescriptorValid(){
		return ( descriptor == null || descriptor.valid() );
	}

}
