/*
 * Finds a class's .class file in the configured monitored directories through one shared instance.
 * Directories are tried in the order getMonitoredDirs returns them, and the first existing file
 * wins. Null means either no directories are configured or no file was found.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.MalformedURLException;

import org.zeroturnaround.javarebel.ClassResource;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.support.FileClassResource;

public final class MonitoredDirClassResourceSource implements ClassResourceSource {
    private static final MonitoredDirClassResourceSource INSTANCE = new MonitoredDirClassResourceSource();

    public static MonitoredDirClassResourceSource getInstance() {
        return INSTANCE;
    }
    
    public ClassResource getClassResource(String className) {
        try {
            File[] monitoredDirs = ConfigurationFactory.getInstance().getMonitoredDirs();
            if (monitoredDirs == null || monitoredDirs.length <= 0) return null;
            for(int i=0; i<monitoredDirs.length; i++) {
                File monitoredDir = monitoredDirs[i];
                // Dots become path separators: "com.a.B" maps to com/a/B.class inside the
                // directory.
                File clFile = new File(monitoredDir,className.replace('.','/') + ".class");
                if (clFile.exists()) {
                    RebelLog.log("Override classfile '" + clFile + "' found for class '" + className + ".");
                    return new FileClassResource(clFile.toURI().toURL());
                }
            }
            return null;
        } catch (MalformedURLException e) {
            // The checked URL exception is rethrown as whatever FileLocator.wrap returns.
            throw FileLocator.wrap(e);
        } 
        
    }
   
   
}
