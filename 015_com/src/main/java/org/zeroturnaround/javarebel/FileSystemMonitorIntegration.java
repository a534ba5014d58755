package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Receives the active monitor and virtual file change reports. The factory's fallback implements
 * every method as a no-op and reports no active monitor.
 */
public interface FileSystemMonitorIntegration {

    /**
     * Set active file system monitor.
     */
    void registerFileSystemMonitor(FileSystemMonitor fsm);

    /**
     * Remove active file system monitor.
     */
    void removeFileSystemMonitor(FileSystemMonitor fsm);

    /**
     * Should be called if debugger is detached.
     */
    void debuggerDetached();

    /**
     * Called whenever new parent path is added to the system
     */
    void virtualFSNotifyRegisterPath(final File dirPath);

    /**
     * Called whenever file addition is reported
     */
    void virtualFSNotifyFireAdd(final File file);

    /**
     * Called whenever file modification is reported
     */
    void virtualFSNotifyFireChange(final File file);

    /**
     * called whenever file removal is reported
     */
    void virtualFSNotifyFireRemove(final File file);

    /**
     * Called whenever directory (dirty file) change is reported
     */
    void virtualFSNotifyFireDirty(final File dir);

    /**
     * Returns active file system monitor if it exists.
     */
    FileSystemMonitor getActiveFileSystemMonitor();

}
