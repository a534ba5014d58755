/*
 * Helpers for rescanning a web application's bean deployment archive under JRebel. A static
 * listener records every class the reloader reports. getChanges triggers checkAndReload for each
 * class already known, then takes it out of that record to learn whether it was reloaded, and
 * sorts classes into new and changed. getRebelPaths collects WEB-INF/classes and the JRebel source
 * directories and registers them with the classpath manager. jrRescan feeds directories to a
 * URLScanner. loadNewClasses fills the name-to-class map that getChanges reads and extends.
 */
package org.jboss.weld;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.jboss.weld.bootstrap.BdaClasspathManager;
import org.jboss.weld.bootstrap.BeanDeploymentArchiveChanges;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.environment.servlet.deployment.URLScanner;
import org.jboss.weld.environment.servlet.util.Reflections;
import org.jboss.weld.environment.servlet.util.Servlets;
import org.jboss.weld.resources.DefaultResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class WebAppBeanDeploymentArchiveUtil {
    private static final Logger log = LoggerFactory.getLogger("Weld2");
    /**
     * Filled by LISTENER and drained by getChanges. The synchronizedSet wrapper puts those adds
     * and removes under one lock.
     */
    private static final Set<Class<?>> RELOADED_CLASSES = Collections.synchronizedSet(WeakUtil.<Class<?>>createWeakHashSet());

    private static final ClassEventListener LISTENER = new ClassEventListener() {
        public int priority() {
            return 0;
        }

        // Every event type is recorded; eventType is not checked.
        public void onClassEvent(int eventType, Class<?> klass) {
            RELOADED_CLASSES.add(klass);
        }
    };

    static {
        // Runs once, when this class is initialised. The static LISTENER field keeps the listener
        // object referenced for as long as the class is loaded.
        ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.<ClassEventListener>weak(LISTENER));
    }

    /**
     * Returns each directory once, since the HashSet removes duplicates, but in no fixed order.
     * Sources without a directory are skipped. Every returned directory has already been passed to
     * addDir.
     */
    public static File[] getRebelPaths(ServletContext servletContext, BdaClasspathManager bdaClasspathManager) {
        Set<File> fileSet = new HashSet<File>();
        try {
            //Only web resources
            File webInfClasses = Servlets.getRealFile(servletContext, "/WEB-INF/classes");
            if (webInfClasses != null) {
                fileSet.add(webInfClasses);
            }

            //web and classpath resources
            RebelSource[] rebelSources = IntegrationFactory.getInstance().getRebelSources(Reflections.getClassLoader());
            if (rebelSources != null) {
                for (RebelSource rebelSource: rebelSources) {
                    File dir = rebelSource.getDir();
                    if (dir != null) {
                        log.info("Scanning JRebel folder '{}' for annotated classes", dir);
                        fileSet.add(dir);
                    }
                }
            }

            //notify BDA classpath change
            for (File file: fileSet) {
                bdaClasspathManager.addDir(file);
            }
            return fileSet.toArray(new File[fileSet.size()]);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Error loading resources from servlet context ", e);
        }
    }

    /**
     * Arrays.asList(urls) yields a one-element list holding the set, so the set's text is logged
     * inside an extra pair of brackets.
     */
    public static void logInfo(Set urls) {
        log.info("Beans.xml files are '{}'", Arrays.asList(urls));
    }

    public static String pathsToString(File[] files) {
        return Arrays.asList(files).toString();
    }

    /**
     * A null array only logs. An empty array is still passed to the scanner. Results are added
     * into the caller's classes and urls sets.
     */
    public static void jrRescan(File[] files, URLScanner scanner, Set<String> classes, Set<URL> urls) {
        if (files != null) {
            log.info("Scanning classpath for annotations " + pathsToString(files));
            log.info("Rescanning BDA " + pathsToString(files));
            scanner.scanDirectories(files, classes, urls);
        } else {
            log.info("No directories to scan for annotations");
        }
    }

    /**
     * A name the loader cannot resolve is logged and left out of the map. A name already present
     * gets its entry replaced.
     */
    public static void loadNewClasses(Set<String> classNames, Map<String, Class> loadedClassesByName, ResourceLoader resourceLoader) {
        for (String clazzName: classNames) {
            Class clazz = resourceLoader.classForName(clazzName);
            if (clazz != null) {
                loadedClassesByName.put(clazzName, clazz);
            } else {
                log.error("Class {} is not loadable by ResourceLoader", clazzName);
            }
        }
    }

    public static void loadNewClasses(List<Class> classes, Map<String, Class> loadedClassesByName) {
        for (Class clazz: classes) {
            loadedClassesByName.put(clazz.getName(), clazz);
        }
    }

    /**
     * A class whose name is already in the map is checked for reload. remove returns true only if
     * the listener recorded that Class object since the last removal, and removing clears the mark
     * so one reload is reported once. An unknown class is counted as new and added to the map. For
     * example, with an empty map, class A is new on the first call and on later calls is changed
     * only after a reload event.
     */
    public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archive, Collection<Class> classes,
                                                          Map<String, Class> loadedClassesByName, BeansXml previousBeanXml) {
        Set<Class> newClasses = new HashSet<Class>();
        Set<Class> changedClasses = new HashSet<Class>();
        Set<String> loadedClassNames = loadedClassesByName.keySet();
        Reloader reloader = ReloaderFactory.getInstance();

        for (Class clazz: classes) {
            if (loadedClassNames.contains(clazz.getName())) {
                reloader.checkAndReload(clazz);

                boolean isReloaded = RELOADED_CLASSES.remove(clazz);
                log.trace("Bean class " + clazz.getName() + " was " + (isReloaded ? "" : "not") + " reloaded");
                if (isReloaded) {
                    changedClasses.add(clazz);
                }
            } else {
                newClasses.add(clazz);
                loadedClassesByName.put(clazz.getName(), clazz);
            }
        }
        return new BeanDeploymentArchiveChanges(archive, newClasses, changedClasses, archive.getBeansXml(), previousBeanXml);
    }

    public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archive, ResourceLoader resourceLoader,
                                                          Map<String, Class> loadedClassesByName, BeansXml previousBeanXml) {
        Set<Class> newClasses = new HashSet<Class>();
        Set<Class> changedClasses = new HashSet<Class>();
        Set<String> loadedClassNames = loadedClassesByName.keySet();
        Reloader reloader = ReloaderFactory.getInstance();

        // Names come from the archive. The map's stored Class object, not a freshly loaded one, is
        // used for the reload check and the set lookup.
        for (String clazzName : archive.getBeanClasses()) {
            if (loadedClassNames.contains(clazzName)) {
                reloader.checkAndReload(loadedClassesByName.get(clazzName));

                boolean isReloaded = RELOADED_CLASSES.remove(loadedClassesByName.get(clazzName));
                log.trace("Bean class " + clazzName + " was " + (isReloaded ? "" : "not") + " reloaded");
                if (isReloaded) {
                    changedClasses.add(loadedClassesByName.get(clazzName));
                }
            } else {
                // Only names not yet in the map are loaded, and each is added so the next call
                // treats it as known.
                Class<?> clazz = resourceLoader.classForName(clazzName);
                newClasses.add(clazz);
                loadedClassesByName.put(clazzName, clazz);
            }
        }
        // Carries both the archive's current beans.xml and the previous one passed in by the
        // caller.
        return new BeanDeploymentArchiveChanges(archive, newClasses, changedClasses, archive.getBeansXml(), previousBeanXml);
    }

    /**
     * On the first call a default loader is registered, so later lookups on the same registry
     * return that same instance.
     */
    public static ResourceLoader getResourceLoader(ServiceRegistry serviceRegistry) {
        ResourceLoader resourceLoader = serviceRegistry.get(ResourceLoader.class);
        if (resourceLoader == null) {
            resourceLoader = DefaultResourceLoader.INSTANCE;
            serviceRegistry.add(ResourceLoader.class, resourceLoader);
        }
        return resourceLoader;
    }
}
