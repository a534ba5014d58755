package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Interface for the file system monitor.
 * 
 */
public interface FileSystemMonitor {

    /**
     * Initializes the monitor.
     */
    void init(File watchDir) throws Exception;

    /**
     * Destroys the monitor.
     */
    void destroy();

    /**
     * Adds listener to given file.
     * 
     * @param file file to watch for changes
     * @param el file event listener
     * 
     * @return {@code false} if file is illegal, {@code true} otherwise
     */
    boolean register(File file, FileEventListener el);

    /**
     * Removes all occurrences of given listener from the system
     * 
     * @param el file event listener
     * 
     * @return {@code false} if listener wasn't registered previously, {@code true} otherwise
     */
    boolean unregister(FileEventListener el);

    /**
     * Returns priority. The highest priority monitor will be active, all other will be ignored.
     * 
     * @return monitor priority
     */
    int getPriority();

    /**
     * Returns fsnotify monitor system property override name. Will return null if no system property override exists.
     * 
     * @return Name of system property
     */
    String getSystemParameterName();

    /**
     * Called when debugger detaches
     */
    void debuggerDetached();

    /**
     * Tells last recorded event time
     * 
     * @return 0 if no time known, otherwise time of last record
     */
    long getLastEventTime();
}
