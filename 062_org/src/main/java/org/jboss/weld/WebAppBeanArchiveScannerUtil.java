package org.jboss.weld;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.jboss.weld.environment.deployment.JrBeanArchiveBuilder;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

/**
 * Helper class for JR related functionality that needs to be added into WebAppBeanArchiveScanner
 */
public class WebAppBeanArchiveScannerUtil
{

    private static final Logger jrLog = LoggerFactory.getLogger("Weld2");

    /**
     * Collects the rebel source directories mapped to the given file.
     * 
     * @return rebel source directories configured by rebel.xml, empty if there are none
     */
    public static Collection<File> getRebelPaths(File file) {
        RebelSource[] rebelDirs = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
        jrLog.trace("{} mapped to following rebelDirs: {}", file, rebelDirs);
        // LinkedHashSet keeps the mapping order of the sources and drops a directory that appears
        // twice.
        Collection<File> paths = new LinkedHashSet<File>();
        // A null lookup result gives an empty collection, never null.
        if (rebelDirs != null) {
            for (RebelSource src : rebelDirs) {
                paths.add(src.getDir());
            }
        }
        return paths;
    }
    
    /**
     * Scans a file and any rebel set up directories, which are provided in parameters.
     * @param file normal scanned file
     * @param rebelFiles rebelfiles related to normal file
     * @param builder (JrBeanArchiveBuilder) to which paths are being collected 
     */
    public static void scanFile(File file, Collection<File> rebelFiles, Object builder) {
        // Any other builder type makes this a no-op: neither the file nor its rebel directories
        // are recorded.
        if (!(builder instanceof JrBeanArchiveBuilder)) {
            return;
        }
        
        JrBeanArchiveBuilder jbab = (JrBeanArchiveBuilder) builder;
        
        // The scanned file is recorded before its rebel directories. rebelFiles must not be null.
        jbab.jrAddScanned(file);
        for (File f : rebelFiles) {
            jbab.jrAddScanned(f);
        }
    }

    
    /**
     * Check if there are rebel sources.
     * 
     * @return true if there rebel source directories configured by rebel.xml
     */
    public static boolean hasRebelSources(File file) {
        RebelSource[] rebelClassPathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
        // True whenever the lookup returns an array, even an empty one; only null gives false.
        return rebelClassPathSources != null;
    }
    
    /**
     * Check if there are rebel sources.
     * 
     * @return true if there rebel source directories configured by rebel.xml
     */
    public static boolean hasRebelSources(String file) {
        RebelSource[] rebelClassPathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(file));
        return rebelClassPathSources != null;
    }

}
