/*
 * Implements LogAppender by wrapping a lazily created FileAppender. When LogLevels reports logging
 * active, start builds that delegate on a file resolved from LogConfig and PluginConfig and starts
 * it. Otherwise the logger is marked disabled and reports itself both started and stopped. When no
 * delegate was created, append2 ignores requests and getLogFile returns null, so start must run
 * first. File resolution tries the configured name, with {time} substitution or a fork suffix, and
 * falls back to a default file in the metadata directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Uses log configuration values to instantiate {@link LogAppender} implementation delegates, initialize and manage it's lifecycle.
 */
public class FileLogger implements LogAppender {
	
	/** Token that contains the time when logging starts */
	private static final String TIME_PLACEHOLDER = "{time}";
	
	private static final String FORK_SUFFIX = "-fork";
	
	private volatile FileAppender delegate;
	
	private volatile boolean disabled;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talnolio.javarebel.LogAppender#start()
	 */
	@Override
	public void start() throws IOException {
		disabled = !LogLevels.isLoggingActive();
		// The null check makes a repeated start reuse the existing delegate rather than open a
		// second appender on the file.
		if (!disabled && delegate == null) {
			delegate = createDelegate();
			delegate.start();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talnolio.javarebel.LogAppender#isStarted()
	 */
	@Override
	public boolean isStarted() {
		// A disabled logger counts as started and as stopped without any delegate.
		return disabled || (delegate != null && delegate.isStarted());
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talnolio.javarebel.LogAppender#stop()
	 */
	@Override
	public void stop() {
		if (!disabled && delegate != null) {
			delegate.stop();
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talnolio.javarebel.LogAppender#isStopped()
	 */
	@Override
	public boolean isStopped() {
		return disabled || (delegate != null && delegate.isStopped());
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.talnolio.javarebel.LogAppender#append2(com.talnolio.javarebel.LogRequest)
	 */
	@Override
	public void append2(LogRequest request) throws IOException {
		if (delegate != null) {
			delegate.append2(request);
		}
	}
	
	public File getLogFile() {
		if (delegate != null) {
			return delegate.getFile();
		}
		return null;
	}
	
	protected FileAppender createDelegate() throws IOException {
		// Assigns the field as well as returning it, so the delegate is set even before start
		// stores the result.
		delegate = new FileAppender(resolveLogFile(), LogConfig.isAppendEnabled(), LogConfig.isLockEnabled(), true, true);
		return delegate;
	}
	
	protected static File resolveLogFile() throws IOException {
		File log = resolveConfiguredFile();
		if (log != null) {
			try {
				// If canonicalisation fails, the path is kept as configured.
				log = log.getCanonicalFile();
			} catch (IOException ex) {
				// no luck getting absolute path
			}
		}
		File defaultLog = defaultLogFile();
		
		// A missing configuration or a path that names a directory falls back to the default file.
		if (log == null || log.isDirectory()) {
			// do not attempt to write on top of the directory
			log = defaultLog;
		}
		
		try {
			ensureFileExists(log);
		} catch (IOException ex) {
			// returning default
			if (defaultLog.equals(log)) {
				throw ex;
			}
			System.out.println(PluginConfig.getProductName() + ": Could not log to file: " + log + ", trying default");
			log = ensureFileExists(defaultLogFile());
		}
		
		return log;
	}
	
	protected static File resolveConfiguredFile() {
		String filename = LogConfig.getLogFile();
		if (filename == null) {
			return null;
		}
		
		// At time 1000 ms, "app-{time}.log" becomes "app-1000.log" and skips the fork rule. In a
		// forked process without the placeholder, "app.log" becomes "app-fork.log", while a name
		// already ending in "-fork.log" is kept.
		if (filename.indexOf(TIME_PLACEHOLDER) != -1) {
			filename = filename.replace(TIME_PLACEHOLDER, Long.toString(System.currentTimeMillis()));
		} else if(PluginConfig.isForked() && filename.endsWith(".log") && !filename.endsWith(logSuffix())) {
			filename = filename.substring(0, filename.length() - 4) + logSuffix();
		}
		
		return new File(filename);
	}
	
	protected static File ensureFileExists(File f) throws IOException {
		try {
			if (!f.exists()) {
				// createNewFile throws IOException when the parent directory is missing; the
				// message is printed, then the exception is rethrown to the caller.
				f.createNewFile();
			}
			return f;
		} catch (IOException ex) {
			System.out.println(PluginConfig.getProductName() + ": Could not create log file: " + f + " (" + ex.getMessage() + ")");
			throw ex;
		}
	}
	
	protected static File defaultLogFile() {
		// For a product id "x" this gives "x.log", or "x-fork.log" when forked, inside the
		// metadata directory.
		String filename = PluginConfig.getProductId() + logSuffix();
		
		return new File(PluginConfig.getMetadataFile(), filename);
	}
	
	protected static String logSuffix() {
		return (PluginConfig.isForked() ? FORK_SUFFIX : "") + ".log";
	}
}
