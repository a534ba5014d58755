/*
 * Links GlassFish deployment archives to the class path sources that RebelXmlIntegrationFactory
 * reports for them. jrScanMapped adds each mapped source directory to a module scanner. While it
 * does so, it keeps the current source in a thread-local, so that rejectPath, called on the same
 * thread, can filter files by that source's patterns. isReloadable treats an archive as reloadable
 * if it is an exploded directory or has mappings. createArchive wraps an archive in a dynamic
 * proxy whose CompositeArchive handler adds mapped sub-archives to the delegate.
 */
package org.zeroturnaround.jrebel.glassfish.util;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.jrebel.glassfish.GlassFishReloader;
import org.zeroturnaround.jrebel.glassfish.deployment.JrModuleScanner;

public class ArchiveUtil {

    static final Logger log = LoggerFactory.getLogger("GlassFish");

    private static final String WEB_INF_CLASSES = "WEB-INF/classes/";

    private static final String WEB_INF_LIB = "WEB-INF/lib";

    /**
     * Marks root and each mapped directory as scanned and feeds the directories to the scanner;
     * with no mappings (null sources) only root is marked.
     */
    public static void jrScanMapped(JrModuleScanner scanner, File root) {
        log.info("Scanning path: {}", root);
        GlassFishReloader.scannedFile(root);
        RebelXmlIntegrationFactory factory = RebelXmlIntegrationFactory.getInstance();
        RebelSource[] sources = factory.getRebelClassPathSources(root);
        if (sources != null) {
            try {
                for (int i = 0; i < sources.length; i++) {
                    RebelSource rebelSource = sources[i];
                    log.info("Found mapping to: {}", rebelSource);
                    // Only sources with patterns are published, so rejectPath filters nothing for
                    // unpatterned directories.
                    if (rebelSource.hasPatterns()) {
                        currentlyScannedSource.set(rebelSource);
                    } else {
                        currentlyScannedSource.set(null);
                    }
                    GlassFishReloader.scannedFile(rebelSource.getDir());
                    scanner.jrAddScanDirectory(rebelSource.getDir());
                }
            } finally {
                // Clears the thread-local even if the scanner throws, so later rejectPath calls on
                // this thread never see a stale source.
                currentlyScannedSource.set(null);
            }
        }
    }

    private static final ThreadLocal<RebelSource> currentlyScannedSource = new ThreadLocal<RebelSource>();

    /**
     * Returns true when the current patterned source does not accept file's path relative to root,
     * and false when no source is being scanned; file must lie under root.
     */
    public static boolean rejectPath(File root, File file) {
        RebelSource source = getCurrentRebelSource();
        if (source != null) {
            // Strips root and the separator; root "C:\app" and file "C:\app\com\A.class" give
            // "com/A.class".
            String relativePath = file.getPath().substring(root.getPath().length() + 1).replace('\\', '/');
            return !source.acceptPath(relativePath);
        } else {
            return false;
        }
    }

    public static RebelSource getCurrentRebelSource() {
        return currentlyScannedSource.get();
    }

    /**
     * A URL that maps to a local directory counts as reloadable without any mapping; otherwise at
     * least one class path source is needed, and any exception yields false.
     */
    public static boolean isReloadable(URI archive) {
        try {
            File root = ResourceUtil.getFileFromURL(archive.toURL());
            if (root != null && root.isDirectory()) {
                return true;
            }
            RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(archive.toURL());
            return sources != null && sources.length > 0;
        } catch (Exception e) {
            log.error(archive.toString(), e);
            return false;
        }
    }

    /**
     * Returns a proxy implementing inf, or null when nothing under uri is mapped or an exception
     * occurs.
     */
    public static Object createArchive(Class<?> inf, Object delegate, URI uri) {
        log.info("createArchive: {} {} {}", inf, delegate, uri);
        try {
            File root = ResourceUtil.getFileFromURL(uri.toURL());
            RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
            // The root itself is mapped, so one sub-archive covers it, placed under
            // WEB-INF/classes/ for an exploded web module or at the root otherwise.
            if (sources != null) {
                String prefix = "";
                if (new File(root, WEB_INF_CLASSES).exists()) {
                    prefix = WEB_INF_CLASSES;
                }

                RebelArchive sub = new RebelArchive(prefix, sources);
                return proxy(inf, new CompositeArchive(delegate, uri, Collections.singletonList(sub), Collections.<String> emptyList()));
            } else {
                if (root.isDirectory()) {
                    List<String> war_libs = new ArrayList<String>();
                    List<RebelArchive> sub_archives = new ArrayList<RebelArchive>();
                    // Without a root mapping, looks one level down for jars and exploded _war or
                    // _jar modules, each with its own prefix.
                    for (File f : root.listFiles()) {
                        String name = f.getName();
                        if (f.isFile() && name.endsWith(".jar")) {
                            sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(f);
                            if (sources != null) {
                                // "ejb.jar" becomes prefix "ejb_jar/".
                                String prefix = name.substring(0, name.length() - ".jar".length()) + "_jar";
                                sub_archives.add(new RebelArchive(prefix + "/", sources));
                            }
                        } else if (f.isDirectory() && name.endsWith("_war")) {
                            sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(f);
                            if (sources != null) {
                                // "web_war" gets prefix "web_war/WEB-INF/classes/".
                                String prefix = name + "/" + WEB_INF_CLASSES;
                                sub_archives.add(new RebelArchive(prefix, sources));
                            }
                            File webInfcl = new File(f, WEB_INF_LIB);
                            if (webInfcl.exists()) {
                                for (File jar : webInfcl.listFiles()) {
                                    if (jar.getName().endsWith(".jar")) {
                                        // Mapped library jars are recorded by path only, for
                                        // example "web_war/WEB-INF/lib/x.jar", not as
                                        // sub-archives.
                                        if (RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jar) != null) {
                                            war_libs.add(name + "/" + WEB_INF_LIB + "/" + jar.getName());
                                        }
                                    }
                                }
                            }
                        } else if (f.isDirectory() && name.endsWith("_jar")) {
                            sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(f);
                            if (sources != null) {
                                String prefix = name + "/";
                                sub_archives.add(new RebelArchive(prefix, sources));
                            }
                        }
                    }
                    // War libraries alone do not produce a proxy; at least one sub-archive is
                    // required.
                    if (!sub_archives.isEmpty()) {
                        return proxy(inf, new CompositeArchive(delegate, uri, sub_archives, war_libs));
                    }
                }
                return null;
            }
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * The CompositeArchive is the invocation handler, and the proxy is defined in inf's class
     * loader.
     */
    private static Object proxy(Class<?> inf, CompositeArchive archive) {
        return java.lang.reflect.Proxy.newProxyInstance(inf.getClassLoader(), new Class<?>[] { inf }, archive);
    }

}
