/*
 * Runs the single daemon thread "rebel-logger" that takes requests from LogEventQueue and hands
 * each one to that request's own appenders. startLogger starts the default appenders and then the
 * thread, and throws if a thread is already registered. stopLogger clears the running flag,
 * interrupts the thread and unregisters it, so startLogger may run again. Write failures are
 * reported to stdout without ending the loop. With test hacks on, the thread records the time of
 * each event and flags a "DUMP_STACK" message.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public final class LogWriterThread extends Thread {

	private static final boolean perfEnabled = PluginConfig.isEnableTestHacks();

	/**
	 * Stays at Long.MAX_VALUE until the first event is dequeued with test hacks enabled.
	 */
	public static long lastEventTime = Long.MAX_VALUE;
	
	public static boolean dumpStackRequested = false;

	private volatile boolean running = false;
	private static LogWriterThread loggerThread;

	public static synchronized void startLogger() throws Exception {
		if (loggerThread != null) {
			throw new IllegalStateException("Logger thread already running.");
		}
		loggerThread = new LogWriterThread();
		loggerThread.running = true;
		for (int i = 0; i < BootLogs.DEFAULT_APPENDERS.length; i++) {
			LogAppender appender = BootLogs.DEFAULT_APPENDERS[i];
			appender.start();
		}
		loggerThread.start();
	}

	public static synchronized void stopLogger() {
		if (loggerThread == null) {
			throw new IllegalStateException("Logger thread not running.");
		}
		loggerThread.running = false;
		loggerThread.interrupt();
		loggerThread = null;
	}

	@Override
	public void run() {
		while (running) {
			LogRequest logRequest = null;
			try {
				logRequest = LogEventQueue.dequeue();
				if (perfEnabled) {
					lastEventTime = System.currentTimeMillis();
				}
			} catch (InterruptedException ie) {
			}
			try
			{
				dispatch(logRequest);
			}
			catch (Throwable t)
			{
				System.out.println(PluginConfig.getImplementationTitle() + ": Unable to process log event. See exception. This is not fatal.");
				t.printStackTrace();
			}
		}
	}

	private void dispatch(LogRequest logRequest) {
		if (logRequest instanceof TextLogRequest) {
			TextLogRequest tLogRequest = (TextLogRequest) logRequest;
			if (perfEnabled) {
				if ("DUMP_STACK".equals(tLogRequest.message)) {
					dumpStackRequested = true;
				}
			}
			
		}
		// Null arrives here when take() was interrupted; requests without appenders are also
		// skipped.
		if (logRequest == null || logRequest.appenders == null) {
			return;
		}
		LogAppender[] appenders = logRequest.appenders;
		for (int i = 0; i < appenders.length; i++) {
			LogAppender appender = appenders[i];
			if (appender.isStopped()) {
				continue;
			}
			// Appenders are started lazily on first use; if start fails, the appender is stopped
			// and this request moves on to the next appender.
			if (!appender.isStarted()) {
				try {
					appender.start();
				}
				catch (IOException e) {
					System.out.println(PluginConfig.getImplementationTitle() + ": Unable to initialize log appender. Attempting to destroy appender. This is not fatal.");
					e.printStackTrace();
					appender.stop();
					continue;
				}
			}
			try {
				// An IOException affects only this appender and this request; the remaining
				// appenders still receive it.
				appender.append2(logRequest);
			}
			catch (IOException e) {
				System.out.println(PluginConfig.getImplementationTitle() + ": Unable to write log entry. See exception. This is not fatal.");
				e.printStackTrace();
			}
		}
	}

	private LogWriterThread() throws Exception {
		super("rebel-logger");
		setDaemon(true);
	}
}
