/*
 * Extends classpath scanning to collect the URIs of beans.xml files met while scanning, along with
 * the rebel sources whose scan turned up at least one such file. scanFile records each file named
 * beans.xml before the normal handling. scanRebelSource compares the URI count before and after
 * the base scan to credit new finds to the source being scanned. scanForWebInfBeansXml checks a
 * web location's WEB-INF folder directly.
 */
package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.scanner.ClasspathScanner;

/**
 * @see org.zeroturnaround.javarebel.scanner.ClasspathScanner
 */
public abstract class JrDirScannerBase extends ClasspathScanner {

    /**
     * All found beans.xml file URIs.
     */
    protected Set<URI> beansXmlUris = new HashSet<URI>();

    /**
     * RebelSources which have beans.xml.
     */
    protected LinkedHashSet<RebelSource> rebelSourcesWithBeansXml = new LinkedHashSet<RebelSource>();

    /**
     * Flag indicating that rebelSourcesWithBeansXml is filled at least with one RebelSource.
     */
    protected boolean hasRebelSources = false;

    public JrDirScannerBase(Logger log) {
        super(log);
    }

    @Override
    protected void scanRebelSource(RebelSource rebelSource, File dir) {
        // Counting before the scan works because beansXmlUris is a set: a source is linked only if
        // it added a URI not already found, for example a count of 2 before and 3 after.
        int beansXmlsCount = beansXmlUris.size();
        super.scanRebelSource(rebelSource, dir);
        if (rebelSource != null && beansXmlUris.size() > beansXmlsCount) {
            rebelSourcesWithBeansXml.add(rebelSource);
        }

    }

    protected void scanForWebInfBeansXml(RebelSource webLocationRebelSource) {
        log.trace("Found web mapping to: {}", webLocationRebelSource);
        // The source's own patterns must accept WEB-INF/beans.xml; otherwise the file is ignored
        // even if it exists.
        if (webLocationRebelSource.acceptPath(CDIConstants.BEANS_XML_LOCATION_IN_WAR)) {
            final File beansXmlFile = new File(webLocationRebelSource.getDir(), CDIConstants.BEANS_XML_LOCATION_IN_WAR);
            if (beansXmlFile.exists()) {
                addBeansXmlUri(beansXmlFile);
                rebelSourcesWithBeansXml.add(webLocationRebelSource);
            }
        }
    }

    @Override
    protected void scanFile(File f, String pkg, String rootUrl, RebelSource rebelSource) {
        if (f.getName().equals(CDIConstants.BEAN_DESCRIPTOR_FILENAME)) {
            addBeansXmlUri(f);
        }
        super.scanFile(f, pkg, rootUrl, rebelSource);
    }

    private void addBeansXmlUri(File f) {
        beansXmlUris.add(f.toURI());
        if (log.isTraceEnabled()) {
            log.trace("Found " + CDIConstants.BEAN_DESCRIPTOR_FILENAME + ": {}", f.getAbsolutePath());
        }
    }

}
