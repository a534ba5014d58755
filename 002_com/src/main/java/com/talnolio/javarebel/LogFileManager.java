/*
 * Chooses the log file and wraps one LogWriter that does the writing, passing start, stop, log and
 * file queries on to it. The file comes from the configured log-file setting, with a time token
 * expanded or a fork suffix added. It falls back to a product-named file in the metadata directory
 * when the setting is absent, names a directory or cannot be created. When start finds logging
 * switched off, the manager is disabled: it creates no writer and reports itself as both started
 * and stopped.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * Creates and manages {@link LogWriter}.
 */
public class LogFileManager implements LogTarget {

    private static final String timeToken = "{time}";
    private static final String forkSuffix = "-fork";

    private volatile LogWriter logger;
    /**
     * Recomputed on every start. While true, isStarted and isStopped both answer true whatever the
     * writer's state.
     */
    private volatile boolean disabled;


    @Override
    public void start() throws IOException {
        // check if we are disabled in settings, just no-op in that case
        disabled = !LogLevel.isLogging();
        if (!disabled) {
            // A second start reuses the existing writer rather than opening the file again.
            if (logger == null) {
                logger = createLogger();
                logger.start();
            }
        }
    }

    @Override
    public boolean isStarted() {
        return disabled ? true : logger != null && logger.isStarted();
    }

    @Override
    public void stop() {
        if (!disabled) {
            if (logger != null) {
                logger.stop();
            }
        }
    }

    @Override
    public boolean isStopped() {
        return disabled ? true : logger != null && logger.isStopped();
    }

    /**
     * Events are dropped while no writer has been created, such as before the first start or when
     * start found logging off.
     */
    public void log(LogEvent event) throws IOException {
        if (logger != null) {
            logger.log(event);
        }
    }

    /**
     * Null until a writer exists; afterwards it is the file the writer actually opened, which can
     * be a numbered sibling of the configured one.
     */
    public File getFile() {
        if (logger != null) {
            return logger.getFile();
        } else {
            return null;
        }
    }

    protected LogWriter createLogger() throws IOException {
        logger = new LogWriter(defaultLogFile(), LogSettings.isAppendEnabled(), LogSettings.isLockEnabled(), true);
        return logger;
    }

    /**
     * In a forked process this yields "-fork.log", otherwise just ".log".
     */
    protected static String logFileSuffix() {
        return (PluginConfig.isForked() ? forkSuffix : "") + ".log";
    }

    protected static File defaultLogFile() throws IOException {
        // load user preference
        File userFile = configuredLogFile();
        if (userFile != null) {
            // A user path that cannot be canonicalized is kept as given.
            try {
                userFile = userFile.getCanonicalFile();
            } catch (IOException ignored) {
            }
        }

        File defaultFile = fallbackLogFile();

        // resolve and prepare the log file
        File dbFile = (userFile == null || userFile.isDirectory()) ? defaultFile : userFile;
        // A missing setting and a directory path both select the fallback file. If creating a user
        // file fails, the error is printed and the fallback is tried once, and a failure there
        // propagates. When the chosen file already was the fallback, ensureFileExists has printed
        // the error, so it is only rethrown.
        try {
            ensureFileExists(dbFile);
        } catch (IOException handled) {
            // first check if this is the default file
            if (defaultFile.equals(dbFile)) {
                // error has already been reported
                throw handled;
            }

            System.out.println(PluginConfig.getImplementationTitle() + ": Could not log to file: " + dbFile + ", trying default");

            dbFile = ensureFileExists(fallbackLogFile());
        }
        return dbFile;
    }

    protected static File configuredLogFile() {
        String prop = LogSettings.getLogFile();
        if (prop == null) {
            return null;
        }

        String logFileName = prop;
        // For example, "rebel-{time}.log" becomes "rebel-" plus the current epoch milliseconds
        // plus ".log". With no separator the file goes to the metadata directory; otherwise it
        // falls through to the path as given.
        if (logFileName.indexOf(timeToken) != -1) {
            // replace time token in filename with timestamp
            logFileName = logFileName.replace(timeToken, Long.toString(System.currentTimeMillis()));

            if (!prop.contains(File.separator) && !prop.contains("/")) {
                // no path set and time token is used, put log file to the metadata dir
                return new File(PluginConfig.getMetadataFile(), logFileName);
            }
        } else {
            // Applies only without a time token. In a forked process "app.log" becomes
            // "app-fork.log", while a name already ending in "-fork.log" or not ending in ".log"
            // is left alone.
            if (PluginConfig.isForked() && logFileName.endsWith(".log") && !logFileName.endsWith(logFileSuffix())) {
                // for forked process used other filename
                logFileName = logFileName.substring(0, logFileName.length() - 4/*".log".length()*/) + logFileSuffix();
            }
        }

        return new File(logFileName);
    }

    /**
     * Creates missing parent directories and then the file, and returns an existing file
     * untouched. Creation errors are printed to stdout and rethrown.
     */
    protected static File ensureFileExists(File file) throws IOException {
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            return file;
        } catch (IOException e) {
            System.out.println(PluginConfig.getImplementationTitle() + ": Could not create log file: " + file + " (" + e.getMessage() + ")");
            throw e;
        }
    }

    protected static File fallbackLogFile() {
        final String filename = PluginConfig.getProductId() + logFileSuffix();
        return new File(PluginConfig.getMetadataFile(), filename);
    }

}
