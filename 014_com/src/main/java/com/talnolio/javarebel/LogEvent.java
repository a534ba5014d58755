/*
 * Common base for MessageEvent and DumpEvent, so both travel through one LogQueue.
 */
package com.talnolio.javarebel;

class LogEvent {
	
}
