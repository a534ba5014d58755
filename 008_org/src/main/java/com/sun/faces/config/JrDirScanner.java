/*
 * Collects class names for annotation scanning from two sources. The first is the rebel class path
 * source directories mapped onto /WEB-INF/classes; the second is the directories holding a
 * META-INF/faces-config.xml given as URLs. Both entry points walk directories recursively through
 * scanDir, which turns each .class file into a dotted name built from its folder path and appends
 * it to the caller's collection. Classes from rebel sources must also pass the source's path
 * filter and the classFileScanner annotation check. Classes found through faces-config URLs are
 * added without either check.
 */
package com.sun.faces.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class JrDirScanner {

    private static final String WEB_INF_CLASSES_PATH = "/WEB-INF/classes/";
    private static final Logger LOG = LoggerFactory.getInstance().productPrefix("Mojarra");
    
    /**
     * Only logs and returns when getRealPath yields null or the resulting folder does not exist.
     */
    public static void findClassesInJrebelDirs(ServletContext servletContext, Set<String> result, JrClassFile classFileScanner) {
        String path = servletContext.getRealPath(WEB_INF_CLASSES_PATH);
        if (path == null) {
            LOG.log("Could not find real path for virtual path '" + WEB_INF_CLASSES_PATH + "'");
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            LOG.log("Folder " + path + " matching virtual path '" + WEB_INF_CLASSES_PATH + "' does not exist");
            return;
        }

        RebelSource[] rebelSources;

        rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
        
        // A null array means no mapped sources, so nothing is added.
        if (rebelSources == null) {
            return;
        }

        for (RebelSource rebelSource : rebelSources) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Found mapping to: " + rebelSource);
            }

            File rebelSourceDir = rebelSource.getDir();
            
            String rootUrl = null;
            try {
                // rootUrl is the source directory as a URL string; scanDir cuts it off each class
                // file URL to get the path given to acceptPath. If it cannot be built it stays
                // null, and scanDir then adds every class under that source with no filtering.
                rootUrl = rebelSource.getDir().toURI().toURL().toString(); 
            } catch (MalformedURLException e) {
                LOG.error(e);
            }
            
            scanDir(rebelSourceDir, "", result, rootUrl, rebelSource, classFileScanner);
        }
    }
    
    /**
     * Each URL or URI element is scanned on its own; other types and unconvertible URIs are logged
     * and skipped. Results are appended with addAll, so a name found under two URLs appears twice
     * if result is a list.
     */
    public static void findClasses(Collection<?> urls, Collection<String> result, JrClassFile classFileScanner) {
        for (Object o : urls) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Processing URL: " + o);
            }

            URL u = null;
            if (o instanceof URL) {
                u = (URL) o;
            } else if (o instanceof URI) {
                try {
                    u = ((URI) o).toURL();
                } catch (MalformedURLException e) {
                    LOG.log("MalformedURLException when converting URI to URL: " + e.getMessage());
                }
            }

            if (u == null) {
                LOG.log("Unknown class location: " + o);
                continue;
            }

            Collection<String> scanResult = scan(u, classFileScanner);
            if (LOG.isTraceEnabled()) {
                LOG.trace("Results of scan: " + scanResult);
            }

            result.addAll(scanResult);
        }
    }    

    /**
     * Only file URLs are scanned; any other protocol yields an empty list.
     */
    private static Collection<String> scan(URL url, JrClassFile classFileScanner) {
        if (!ResourceUtils.isFileURL(url)) {
            return Collections.emptyList();
        }

        List<String> result = new ArrayList<String>();

        File f = getScanDir(url);
        if (f != null && f.exists() && f.isDirectory()) {
            LOG.log("Scanning for annotated classes in '" + f.toString() + "'");
            scanDir(f, "", result, null, null, classFileScanner);
        }

        return result;
    }

    /**
     * Maps a file URL for a faces-config.xml inside a META-INF folder to that folder's parent. For
     * example, /app/classes/META-INF/faces-config.xml gives /app/classes. Any other file name, a
     * missing file, or a parent not named META-INF gives null.
     */
    private static File getScanDir(URL url) {
        if (!ResourceUtils.isFileURL(url)) {
            return null;
        }
        
        File f = ResourceUtils.getFile(url);
        if ("faces-config.xml".equals(f.getName()) && f.exists()) {
            f = f.getParentFile();

            if (!"META-INF".equals(f.getName())) {
                return null;
            }
            
            return f.getParentFile();
        }
        
        return null;
    }
    
    /**
     * prefix carries the package built so far: descending into com and then acme makes the prefix
     * "com.acme.", so Foo.class there is added as com.acme.Foo.
     */
    private static void scanDir(File dir, String prefix, Collection<String> result, String rootUrl, RebelSource rebelSource, JrClassFile classFileScanner) {
        File[] files = dir.listFiles();
        // missing or unreadable directory
        if (files == null) {
            return;
        }

        for (int i = 0; i < files.length; i++) {
            File f = files[i];

            if (f.isDirectory()) {
                scanDir(f, prefix + f.getName() + ".", result, rootUrl, rebelSource, classFileScanner);
            } else if (f.getName().endsWith(".class")) {
                String fileName = f.getName();
                String className = fileName.substring(0, f.getName().length() - ".class".length());

                if (rebelSource != null && rootUrl != null) {
                    String fileUrl = null;
                    String resourceName = null;
                    try {
                        fileUrl = f.toURI().toURL().toString();
                        // resourceName is the file URL minus the root URL, that is, the path
                        // relative to the source directory. A failed conversion leaves it null,
                        // which skips the path filter but not the annotation check.
                        resourceName = fileUrl.substring(rootUrl.length(), fileUrl.length());    
                    } catch (MalformedURLException e) {
                        LOG.error(e);
                    }

                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Checking if resource " + resourceName + " from root URL " + rootUrl + " is accepted");
                    }

                    // By operator precedence this reads (path known and not accepted) or (no
                    // annotation). A class is therefore kept only when its path passes or is
                    // unknown and it also carries an annotation.
                    if (resourceName != null && !rebelSource.acceptPath(resourceName) || !containsAnnotation(f, classFileScanner)) {
                        LOG.trace("Resource from rebel source rejected: " + f.getAbsolutePath());
                    } else {
                        result.add(prefix + className);
                    }
                } else {
                    result.add(prefix + className);
                }
            }
        }
    }
    
    /**
     * Any IOException while opening or reading counts as no annotation. The channel is closed in
     * finally, and errors on close are ignored.
     */
    private static boolean containsAnnotation(File f, JrClassFile classFileScanner) {
        ReadableByteChannel channel = null;
        
        try {
            channel = Channels.newChannel(new FileInputStream(f));
    
            return classFileScanner.containsAnnotation(channel);
        } catch (IOException e) {
            return false;
        } finally {
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {   
                }
            }
        }
    }
}
