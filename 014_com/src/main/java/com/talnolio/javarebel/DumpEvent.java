/*
 * Carries named raw bytes to dump, plus whether logging was initialized when queued.
 */
package com.talnolio.javarebel;

class DumpEvent extends LogEvent {

	final String name;
	final byte[] data;
	final boolean fileReady;
	
	DumpEvent(String name, byte[] data, boolean fileReady) {
		this.name = name;
		this.data = data;
		this.fileReady = fileReady;
	}
	
}
