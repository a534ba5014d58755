/*
 * Walks class-output directories to gather fully qualified class names and beans.xml URIs into
 * collections that subclasses fill through scanRebelSource and scanForWebInfBeansXml. The walk
 * turns nested folder names into a dotted package prefix. When a Rebel source and root URL are
 * known, it filters each class by its path relative to the root. A source is recorded in
 * rebelSourcesWithBeansXml when its walk adds a new beans.xml or its WEB-INF holds one. No method
 * here clears the collections, so repeated scans accumulate entries and the sets absorb repeats.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;

/**
 * Utility class for scanning directories for java classes and beans.xml files.
 * 
 * @see JrWeldBootstrap
 * */
public abstract class JrDirScannerBase {

    protected static final Logger log = LoggerFactory.getLogger("Weld2");

    /**
     * Insertion order keeps class names in discovery order, and the same name found again on a
     * rescan collapses into its existing entry.
     */
    private LinkedHashSet<String> classNames = new LinkedHashSet<String>();

    protected Set<URI> beansXmlUris = new HashSet<URI>();

    // Rebel sources that contain beans.xml files (kept in order of discovery)
    protected LinkedHashSet<RebelSource> rebelSourcesWithBeansXml = new LinkedHashSet<RebelSource>();
    

    /**
     * Indicates if scanner has associated rebel sources.
     */
    protected boolean hasRebelSources = false;

    protected void scanRebelSource(RebelSource rebelSource) {
        scanRebelSource(rebelSource, rebelSource.getDir());
    }

    protected void scanRebelSource(File dir) {
        scanRebelSource(null, dir);
    }

    protected void scanRebelSource(RebelSource rebelSource, File dir) {
        String rootUrl = null;
        try {
            // For an existing directory, File.toURI yields a URL ending in '/', so stripping this
            // prefix later leaves a relative path such as com/example/Foo.class. On failure
            // rootUrl stays null and scanDir skips filtering.
            rootUrl = dir.toURI().toURL().toString();
        } catch (MalformedURLException e) {
            log.error(e);
        }
        // Size before the walk. Because beansXmlUris is a set, only beans.xml files not already
        // recorded raise it: for example, 2 before and 3 after marks this source. With the
        // File-only overload, rebelSource is null here.
        int noOfBeansXmlFiles = beansXmlUris.size();
        scanDir(dir, "", rootUrl, rebelSource);



        if (beansXmlUris.size() > noOfBeansXmlFiles) {
            rebelSourcesWithBeansXml.add(rebelSource);
        }

    }

    protected void scanForWebInfBeansXml(RebelSource rebelSource) {
        log.trace("Found web mapping to: {}", rebelSource);
        // Check to make sure that file pattern for mapping is fine.
        if (rebelSource.hasPatterns()) {
            log.warnEcho("Mapping with pattern is not supported yet for web sources!");
        }
        // The pattern warning does not stop the scan: patterns are ignored and only the fixed
        // WEB-INF/beans.xml path is checked.
        File dir = rebelSource.getDir();

        // Do not forget that WEB-INF is server specific structure!!!
        File file = new File(dir, "WEB-INF/beans.xml");
        if (file.exists()) {
            beansXmlUris.add(file.toURI());
            rebelSourcesWithBeansXml.add(rebelSource);
            
            if (log.isTraceEnabled()) {
                log.trace("Found beans.xml: " + file.getAbsolutePath());
            }
        }
    }

    protected void scanDir(File dir, String prefix, String rootUrl, RebelSource rebelSource) {
        File[] files = dir.listFiles();
        // Missing or unreadable directory: nothing to scan
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                // Each directory level appends its name and a dot, so
                // classes/com/example/Foo.class, starting from prefix "", becomes com.example.Foo.
                scanDir(file, prefix + file.getName() + ".", rootUrl, rebelSource);
            }
            else if (file.getName().endsWith(".class")) {
                String className = file.getName().substring(0, file.getName().length() - ".class".length());
                boolean classAdded = false;
                if (rebelSource != null && rootUrl != null) {
                    String fileUrl = null;
                    String resourceName = null;
                    try {
                        fileUrl = file.toURI().toURL().toString();
                        resourceName = fileUrl.substring(rootUrl.length(), fileUrl.length());
                    } catch (MalformedURLException e) {
                        log.error(e);
                    }
                    if (log.isTraceEnabled()) {
                        log.trace("Checking if resource " + resourceName + " from root URL " + rootUrl + " is accepted");
                    }
                    // A null resourceName means the URL conversion failed, and in that case the
                    // class is accepted rather than dropped.
                    if (resourceName == null || rebelSource.acceptPath(resourceName)) {
                        classNames.add(prefix + className);
                        classAdded = true;
                    } else {
                        log.trace("Resource from rebel source rejected: {}", file.getAbsolutePath());
                    }
                } else {
                    // No rebel source was associated with this resource root.
                    classNames.add(prefix + className);
                    classAdded = true;
                }
                if (classAdded && log.isTraceEnabled()) {
                    log.trace("Found class: " + prefix + className + " from " + file.getAbsolutePath());
                }
            } else if (file.getName().equals("beans.xml")) {
                // Any file named beans.xml at any depth of the walk is recorded, not only one in a
                // particular folder.
                beansXmlUris.add(file.toURI());
                log.trace("Found beans.xml: {}", file.getAbsolutePath());
            }
        }
    }

    public List<String> getClassNames() {
        // Returns a copy, so callers cannot modify the scanner's set, and its order follows
        // discovery.
        return new ArrayList<String>(classNames);
    }

    /**
     * Indicates if scanner has associated rebel sources.
     * @return  
     *      true if scanner has associated rebel sources, false otherwise
     */
    public boolean hasRebelSources() {
        return hasRebelSources;
    }

}
