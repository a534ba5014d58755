/*
 * Gathers usage data into one shared UsageRecord and keeps it in the writable directory across
 * runs. addPlugin counts plugins by name and remembers each plugin's class loader identity.
 * readManifests then scans only those loaders' manifests, records a library description for each
 * manifest not seen before, and rewrites the temp usages file. Class initialization merges a
 * leftover temp file into the main usages file. readAndRemoveOldUsages hands back and deletes the
 * main file once its START_TIME is old enough, holding the record's monitor, which the record's
 * synchronized save also uses.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class IntegrationUsages
implements StatsFileNames {

    private static final Logger logger = LoggerFactory.getLogger("Core-Stat");

    /**
     * Matches a run of characters without a backslash, pipe or slash, ending in any one character
     * plus "jar"; for jar:file:/lib/foo-1.0.jar!/META-INF/MANIFEST.MF the first match is
     * foo-1.0.jar.
     */
    private static final Pattern jarNamePattern = Pattern.compile("[.[^\\\\|/]]+.jar(?<!![\\\\|/])");

    /**
     * The single record behind every call here, and also the lock readAndRemoveOldUsages takes,
     * the same monitor UsageRecord's synchronized methods use.
     */
    private static final UsageRecord usageRecord = new UsageRecord(null);
    /**
     * Identity strings of loaders passed to addPlugin; readManifests returns at once for any
     * loader not in here.
     */
    private static final Set pluginLoaderIds;
    /**
     * Manifest URL strings already handled, across all loaders, so a URL visible from several
     * loaders is read once.
     */
    private static final Set manifestUrls;

    /**
     * Returns and deletes the main usages file only when its first-line START_TIME is more than
     * 590400000 ms (164 hours) in the past; with no writable directory, no file, a newer file or
     * any exception it returns the empty string.
     */
    public static String readAndRemoveOldUsages() {
        String content = "";
        if (RebelEnvironment.getWritableDir() == null) {
            return content;
        }
        try {
            Object object = usageRecord;
            synchronized (object) {
                File file = new File(RebelEnvironment.getWritableDir(), usagesFile);
                if (file.exists()) {
                    BufferedReader reader = null;
                    // Defaulting to now means a missing or differently shaped first line never
                    // counts as old; a non-numeric value throws and ends in the empty result.
                    long infoFileModified = System.currentTimeMillis();
                    try {
                        reader = new BufferedReader(new FileReader(file));
                        String string = reader.readLine();
                        if (string != null && string.startsWith("START_TIME:") && StringUtils.split(string, ':').length == 2) {
                            infoFileModified = Long.parseLong(StringUtils.split(string, ':')[1]);
                        }
                    }
                    finally {
                        StreamUtil.closeQuietly(reader);
                    }
                    if (infoFileModified + 590400000L < System.currentTimeMillis()) {
                        content = FileUtil.readFileText(file).toString();
                        file.delete();
                    }
                }
            }
        }
        catch (Exception e) {
        }
        return content;
    }

    /**
     * No-op unless usage reporting is on; registering the loader here is what lets a later
     * readManifests call for it scan, and each call adds 1 to the name's count.
     */
    public static void addPlugin(ClassLoader loader, String name) {
        if (!RebelEnvironment.isUsageReporting()) {
            return;
        }
        PerfTimer sw = PerfTimer.createStopWatch("usage#addPlugin");
        try {
            pluginLoaderIds.add(MiscUtil.identityToString(loader));
            usageRecord.addPluginCount(name, Integer.valueOf(1));
        }
        finally {
            if (sw != null) {
                sw.stop();
            }
        }
    }

    /**
     * Forwards only when reporting is on; the record also writes a new name straight to its file
     * once it has been saved.
     */
    public static void addCbp(String name) {
        if (!RebelEnvironment.isUsageReporting()) {
            return;
        }
        PerfTimer sw = PerfTimer.createStopWatch("usage#addCBP");
        try {
            usageRecord.addCbp(name);
        }
        finally {
            if (sw != null) {
                sw.stop();
            }
        }
    }

    /**
     * Must follow addPlugin for the same loader, or it returns at once. Every manifest URL not
     * seen before becomes a library string, and the whole record is then rewritten to the temp
     * usages file, even when nothing new was found.
     */
    public static void readManifests(ClassLoader cl) {
        if (!RebelEnvironment.isUsageReporting()) {
            return;
        }
        if (!pluginLoaderIds.contains(MiscUtil.identityToString(cl))) {
            return;
        }
        PerfTimer stopWatch = PerfTimer.createStopWatch("readManifests");
        try {
            Enumeration<URL> enumeration;
            // findResources on a URLClassLoader searches only that loader's own URLs, while
            // getResources also asks the parent loaders.
            if (cl instanceof URLClassLoader) {
                enumeration = ((URLClassLoader)cl).findResources("META-INF/MANIFEST.MF");
            } else {
                enumeration = cl.getResources("META-INF/MANIFEST.MF");
            }
            int allManifestsCount = 0;
            int newManifestsCount = 0;
            while (enumeration.hasMoreElements()) {
                allManifestsCount++;
                URL manifestUrl = enumeration.nextElement();
                // Set.add returns false for a URL already seen, so it counts toward the total but
                // is not read again.
                if (!manifestUrls.add(manifestUrl.toString())) continue;
                String jarName = IntegrationUsages.jarNameFromUrl(manifestUrl);
                if (jarName != null) {
                    // Suffix such as " jar:foo-1.0.jar" for every library from this manifest;
                    // empty when the URL holds no jar name.
                    jarName = new StringBuffer().append(" jar:").append(jarName).toString();
                } else {
                    jarName = "";
                }
                newManifestsCount++;
                PerfTimer psw = PerfTimer.createStopWatch("loadManifests");
                try {
                    InputStream is = manifestUrl.openStream();
                    try {
                        Manifest m = new Manifest(is);
                        if (m != null) {
                            Map<String, Attributes> attrs;
                            String libName = IntegrationUsages.formatAttributes(m.getMainAttributes());
                            // Main attributes give no description, so each named entry section is
                            // tried instead, adding one library per section that yields one.
                            if (libName == null) {
                                attrs = m.getEntries();
                                for (String name : attrs.keySet()) {
                                    String libName2 = IntegrationUsages.formatAttributes((Attributes) attrs.get(name));
                                    if (libName2 == null) continue;
                                    String fullLibName = new StringBuffer().append(libName2).append(jarName).toString();
                                    usageRecord.addLibrary(fullLibName);
                                    logger.trace("Found lib: {}", fullLibName);
                                }
                                continue;
                            }
                            // Example: main attributes with title lib and version 1.0 in foo.jar
                            // give "lib 1.0 jar:foo.jar".
                            String fullLibName = new StringBuffer().append(libName).append(jarName).toString();
                            usageRecord.addLibrary(fullLibName);
                            logger.trace("Found lib: {}", fullLibName);
                            continue;
                        }
                    }
                    finally {
                        StreamUtil.closeQuietly(is);
                    }
                }
                finally {
                    if (psw != null) {
                        psw.stop();
                    }
                }
            }
            logger.debug("Found new {} from {} with total {}", new Object[]{Integer.valueOf(newManifestsCount), Integer.valueOf(allManifestsCount), Integer.valueOf(manifestUrls.size())});
            // The static block folds this temp file into the main usages file when the class is
            // initialized and finds it.
            usageRecord.save(usagesTmpFile);
        }
        catch (IOException e) {
            // I/O failures are logged only at debug and any other exception at error; neither
            // reaches the caller.
            logger.debug("Usages logging failed", e);
        }
        catch (Exception e) {
            logger.error(null, e);
        }
        finally {
            if (stopWatch != null) {
                stopWatch.stop();
            }
        }
    }

    /**
     * Joins implementation title, version and vendor, then the specification ones, with single
     * spaces, dropping each specification value equal to its implementation counterpart;
     * Implementation-Title Foo, Implementation-Version 2, Specification-Title Foo,
     * Specification-Version 1 give "Foo 2 1".
     */
    private static String formatAttributes(Attributes a) {
        if (a == null) {
            return null;
        }
        String implTitle = null;
        String implVersion = null;
        String implVendor = null;
        String specTitle = null;
        String specVersion = null;
        String specVendor = null;
        implTitle = a.getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_TITLE);
        implVersion = a.getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_VERSION);
        implVendor = a.getValue(java.util.jar.Attributes.Name.IMPLEMENTATION_VENDOR);
        specTitle = a.getValue(java.util.jar.Attributes.Name.SPECIFICATION_TITLE);
        specVersion = a.getValue(java.util.jar.Attributes.Name.SPECIFICATION_VERSION);
        specVendor = a.getValue(java.util.jar.Attributes.Name.SPECIFICATION_VENDOR);
        if (implTitle != null && implTitle.equals(specTitle)) {
            specTitle = null;
        }
        if (implVersion != null && implVersion.equals(specVersion)) {
            specVersion = null;
        }
        if (implVendor != null && implVendor.equals(specVendor)) {
            specVendor = null;
        }
        StringBuffer sb = new StringBuffer();
        if (implTitle != null) {
            sb.append(implTitle);
            sb.append(' ');
        }
        if (implVersion != null) {
            sb.append(implVersion);
            sb.append(' ');
        }
        if (implVendor != null) {
            sb.append(implVendor);
            sb.append(' ');
        }
        if (specTitle != null) {
            sb.append(specTitle);
            sb.append(' ');
        }
        if (specVersion != null) {
            sb.append(specVersion);
            sb.append(' ');
        }
        if (specVendor != null) {
            sb.append(specVendor);
            sb.append(' ');
        }
        // Null when none of the six attributes is present, which sends readManifests to the entry
        // sections.
        if (sb.length() == 0) {
            return null;
        }
        return sb.toString().trim();
    }

    /**
     * First jarNamePattern match in the URL text, or null for a null URL or no match.
     */
    private static String jarNameFromUrl(URL url) {
        if (url == null) {
            return null;
        }
        String urlString = url.toString();
        Matcher matcher = jarNamePattern.matcher(urlString);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    static {
        // A temp usages file left in the writable directory is merged into the main file when both
        // exist, copied over when only the temp one does, and then deleted.
        try {
            File tmpFile;
            File usagesDir = RebelEnvironment.getWritableDir();
            if (usagesDir != null && (tmpFile = new File(usagesDir, usagesTmpFile)).exists()) {
                File usagesFile2 = new File(usagesDir, usagesFile);
                if (usagesFile2.exists()) {
                    UsageRecord newUsageRecord = new UsageRecord(null);
                    // The main file is loaded last, so its START_TIME wins; plugin counts from
                    // both files are summed and the name sets united.
                    newUsageRecord.load(tmpFile);
                    newUsageRecord.load(usagesFile2);
                    try {
                        newUsageRecord.save(usagesFile);
                    }
                    finally {
                        // save leaves its writer open, so this one-off record's writer is closed
                        // here.
                        StreamUtil.closeQuietly(UsageRecord.getWriter(newUsageRecord));
                    }
                } else {
                    FileCopier.copyFile(tmpFile, usagesFile2);
                }
                tmpFile.delete();
            }
        }
        catch (Throwable t) {
            // Failures are logged without stopping class initialization, so the sets below are
            // still created.
            logger.error(null, t);
        }
        pluginLoaderIds = Collections.synchronizedSet(new HashSet());
        manifestUrls = Collections.synchronizedSet(new HashSet());
    }
}
