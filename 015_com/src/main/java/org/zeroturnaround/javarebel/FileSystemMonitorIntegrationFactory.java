/*
 * Holds one FileSystemMonitorIntegration, chosen once when the class is initialised. It is the
 * object from ResourceIntegrationFactory if that object also implements the interface; otherwise
 * it is an implementation that does nothing.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public class FileSystemMonitorIntegrationFactory {
    private final static FileSystemMonitorIntegration INSTANCE;
    static {
        // the resource integration may also provide the file system monitor integration
        Object o = ResourceIntegrationFactory.getInstance();
        if (!(o instanceof FileSystemMonitorIntegration)) {
            // Every method here ignores its arguments, so callers can use getInstance without
            // checking for null.
            o = new FileSystemMonitorIntegration() {
                @Override
                public void registerFileSystemMonitor(FileSystemMonitor fsm) {
                }

                @Override
                public void removeFileSystemMonitor(FileSystemMonitor fsm) {
                }

                @Override
                public void debuggerDetached() {
                }

                @Override
                public void virtualFSNotifyRegisterPath(File dirPath) {
                }

                @Override
                public void virtualFSNotifyFireAdd(File file) {
                }

                @Override
                public void virtualFSNotifyFireChange(File file) {
                }

                @Override
                public void virtualFSNotifyFireRemove(File file) {
                }

                @Override
                public void virtualFSNotifyFireDirty(File dir) {
                }

                @Override
                public FileSystemMonitor getActiveFileSystemMonitor() {
                    // Without a real integration there is never an active monitor, so callers must
                    // handle null here.
                    return null;
                }

            };
        }
        INSTANCE = (FileSystemMonitorIntegration) o;
    }

    public static FileSystemMonitorIntegration getInstance() {
        return INSTANCE;
    }

}
