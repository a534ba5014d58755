package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Target for log messages.
 */
public interface LogTarget {

    /**
     * Starts this log target.
     *
     * @throws IOException
     *             if the log target can not be started
     */
    void start() throws IOException;

    /**
     * Checks is this log target has been started.
     *
     * @return <code>true</code> if this log target has been started
     */
    boolean isStarted();

    /**
     * Stops this log target.
     */
    void stop();

    /**
     * Checks is this log target has been stopped
     *
     * @return <code>true</code> if this log target has been stopped
     */
    boolean isStopped();

    /**
     * Logs the specified message.
     *
     * @param event
     *            the event to log
     */
    void log(LogEvent event) throws IOException;

}
