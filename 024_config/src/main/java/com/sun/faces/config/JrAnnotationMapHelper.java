/*
 * Keeps one annotation-to-classes map per servlet context and refreshes it when class files
 * change. getInstance stores the helper as a context attribute, and setAnnotations supplies the
 * base map. getAnnotations(urls) passes the changed paths to JrJandexDirScanner and merges its
 * result into a composite map, which it returns in preference to the base map. Once a scan reports
 * paths and no watchers exist yet, directory watchers are created for them; later calls ask those
 * watchers, through a throttler, which class files were added or changed.
 */
package com.sun.faces.config;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.watcher.ClassFilePathFilter;
import org.zeroturnaround.javarebel.watcher.DirWatcher;

public class JrAnnotationMapHelper {

    private static final ClassFilePathFilter CLASS_FILE_PATH_FILTER = new ClassFilePathFilter();

    private static final Logger log = LoggerFactory.getLogger("Mojarra");

    private static final String CONTEXT_KEY = "org.zeroturnaround.jrebel.jboss.jsf.ANNOTATION_MAP";

    private final ReRunThrottler throttler = new ReRunThrottler();

    private final ServletContext context;

    private volatile Map<Class<? extends Annotation>, Set<Class<?>>> annotations;

    private volatile Map<Class<? extends Annotation>, Set<Class<?>>> annotationsComposite;

    private final Set<DirWatcher> dirWatchers = new LinkedHashSet<>();

    private JrAnnotationMapHelper(ServletContext context) {
        this.context = context;
    }

    /**
     * Synchronized on the class so two threads cannot each create and store a separate helper for
     * the same context.
     */
    public static synchronized JrAnnotationMapHelper getInstance(ServletContext context) {
        JrAnnotationMapHelper helper = (JrAnnotationMapHelper) context.getAttribute(CONTEXT_KEY);
        if (helper == null) {
            helper = new JrAnnotationMapHelper(context);
            context.setAttribute(CONTEXT_KEY, helper);
        }
        return helper;
    }

    public boolean isInitialized() {
        // Only the base map counts here, so a helper with a composite but no base map still
        // reports false.
        return annotations != null;
    }

    public void setAnnotations(Map<Class<? extends Annotation>, Set<Class<?>>> initialAnnotations) {
        annotations = initialAnnotations;
    }

    public Map<Class<? extends Annotation>, Set<Class<?>>> getAnnotations() {
        return annotations;
    }

    public Map<Class<? extends Annotation>, Set<Class<?>>> getAnnotations(Set<?> urls) {

        try {
            Collection<String> changedFiles = getChanged();

            // A scan runs on the first call, when no composite exists, or when watchers report
            // changes; while throttled, getChanged returns nothing and the existing composite is
            // reused.
            if (annotationsComposite == null || !changedFiles.isEmpty()) {
                JrJandexDirScanner scanner = new JrJandexDirScanner(context, changedFiles);
                Map<Class<? extends Annotation>, Set<Class<?>>> changes =
                        scanner.doRebelScan(urls, annotations, AnnotationScanner.class);
                Set<File> scanned = scanner.getScannedPaths();
                // Watchers are created only once; directories that appear in later scans are not
                // watched.
                if (dirWatchers.isEmpty() && !scanned.isEmpty()) {
                    createDirWatchers(scanned);
                }
                mergeChangesToComposite(changes);
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed, so the caller still gets the last composite or
            // the base map.
            log.error("JRebel custom annotation scanning failed.", ex);
        }
        if (annotationsComposite != null) {
            return annotationsComposite;
        }
        return annotations;
    }

    private void mergeChangesToComposite(Map<Class<? extends Annotation>, Set<Class<?>>> changes) {
        if (annotationsComposite == null) {
            // Merging only adds: a class listed under an annotation stays listed even if a later
            // scan no longer reports it.
            annotationsComposite = changes;
        } else {
            for (Map.Entry<Class<? extends Annotation>, Set<Class<?>>> change : changes.entrySet()) {
                Class<? extends Annotation> annotation = change.getKey();
                Set<Class<?>> classes = change.getValue();
                Set<Class<?>> origClasses = annotationsComposite.get(annotation);
                if (origClasses != null) {
                    origClasses.addAll(classes);
                } else {
                    annotationsComposite.put(annotation, classes);
                }
            }
        }
    }

    /**
     * @return class file location paths added or changed in the watched directories, or an empty collection while
     *         throttled.
     */
    public Collection<String> getChanged() {
        // A throttled call looks the same to callers as a call with no changes.
        if (throttler.shouldThrottle()) {
            return Collections.emptyList();
        }
        // A HashSet lists a path reported by two watchers only once.
        Set<String> changed = new HashSet<>();
        for (DirWatcher dir : dirWatchers) {
            changed.addAll(dir.getAddedOrChangedPaths());
        }
        return changed;
    }

    public boolean hasChanged() {
        if (throttler.shouldThrottle()) {
            return false;
        }
        boolean hasChanged = false;
        for (DirWatcher dir : dirWatchers) {
            // |= rather than || calls hasChanged on every watcher instead of stopping at the first
            // true.
            hasChanged |= dir.hasChanged();
        }
        return hasChanged;
    }

    private void createDirWatchers(Set<File> scanned) {
        for (File f : scanned) {
            // Scanned paths that are not directories, such as archives, get no watcher and are
            // only logged.
            if (f.isDirectory()) {
                dirWatchers.add(DirWatcher.make(f, CLASS_FILE_PATH_FILTER));
            } else {
                log.error(f + " is not a dir.");
            }
        }
    }
}
