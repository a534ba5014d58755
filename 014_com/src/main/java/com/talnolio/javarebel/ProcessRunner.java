/*
 * Runtime.exec splits the command on whitespace without a shell. The output is read on a daemon
 * thread, so a stalled process cannot keep the JVM from exiting.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;

/**
 * Runs a command and returns what ProcessOutputReader.awaitOutput yields within timeoutMillis.
 */
class ProcessRunner {

	private static final Logger log = LoggerFactory.getLogger(ProcessRunner.class);
	/**
	 * Fixed one-second wait passed to awaitOutput.
	 */
	private static final long timeoutMillis = 1000L;

	public static String execute(String command) throws Throwable {
		log.debug("Executing {}", command);
		Process process = Runtime.getRuntime().exec(command);
		ProcessOutputReader processOutputReader = new ProcessOutputReader(process, command);
		processOutputReader.setDaemon(true);
		processOutputReader.start();
		return processOutputReader.awaitOutput(timeoutMillis);
	}

	static Logger getLog() {
		return log;
	}

}
