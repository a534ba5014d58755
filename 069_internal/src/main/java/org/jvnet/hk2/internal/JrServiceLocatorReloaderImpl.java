/*
 * Connects an HK2 ServiceLocator to JRebel so that changed binder classes, service implementation
 * classes and inhabitants files are applied to the locator without a restart. registerBinders and
 * registerServiceClass record reloadable classes and subscribe the shared listener `cel` to them.
 * addInhabitantsFileMappings records which descriptors came from each URL and starts polling that
 * resource. onClassEvent only stores the changed class and raises a flag; the actual work happens
 * when checkReload runs reload, which re-reifies changed services, reruns changed binders after
 * removing their earlier descriptors, and reloads changed inhabitants files after removing the
 * descriptors they produced.
 */
package org.jvnet.hk2.internal;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.hk2.api.ActiveDescriptor;
import org.glassfish.hk2.api.Descriptor;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.Binder;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.hk2.utils.BinderContextUtils;

public class JrServiceLocatorReloaderImpl implements JrServiceLocatorReloader, ClassEventListener {

    private static final Logger log = LoggerFactory.getLogger("HK2");
    private static final Reloader reloader = ReloaderFactory.getInstance();

    /**
     * Descriptors that a binder instance registered, kept so they can be removed before the binder
     * runs again in reload. Keys are binder instances, not classes, so two instances of one binder
     * class are tracked separately.
     */
    private final Map<Binder, List<SystemDescriptor<?>>> descriptorsByBinders = Collections.synchronizedMap(new HashMap());
    /**
     * This one wrapper is passed to every addHierarchyReloadListener call, so all class events
     * reach onClassEvent on this object.
     */
    private final ClassEventListener cel = WeakUtil.weak((ClassEventListener) this);
    /**
     * Both sets are filled by the register methods. reload hands them to
     * ReloaderUtil.checkAndReload and uses the service set to choose which classes to re-reify.
     */
    private final Set<Class<?>> monitoredBinderClasses = new HashSet();
    private final Set<Class<?>> monitoredServiceClasses = new HashSet();

    /**
     * Maps an inhabitants file URL to the descriptors loaded from it. putAll replaces the entry
     * when the same URL is added again.
     */
    private final Map<URL, Set<Descriptor>> mappings = new HashMap();
    /**
     * Maps each polled resource back to its URL so that getChangedResourceURLs can report URLs and
     * not monitors.
     */
    private final Map<MonitoredResource, URL> monitoredResources = new HashMap();
    /**
     * The identity hash makes the key differ per locator instance, so reloading one locator does
     * not make checkReload skip another.
     */
    private final String monitorKey;

    private ServiceLocator serviceLocator;

    /**
     * Volatile because onClassEvent may run on other threads while reload swaps in a fresh set.
     */
    private volatile Set<Class<?>> reloadedClasses = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());
    private volatile boolean isClassChangeDetected = false;

    public JrServiceLocatorReloaderImpl(ServiceLocator target) {
        serviceLocator = target;
        monitorKey = "JrServiceLocatorReloaderImpl_" + System.identityHashCode(serviceLocator);
        log.debug("Proxy created for ServiceLocator '{}'", serviceLocator.getName());
    }

    public int priority() {
        return 999000;
    }

    /**
     * eventType is ignored, so every kind of class event marks the class as changed.
     */
    @Override
    public void onClassEvent(int eventType, Class<?> clazz) {
        // This may happen in multi-threaded environment and reloadedClasses will be resolved in reload method
        reloadedClasses.add(clazz);
        isClassChangeDetected = true;
    }

    @Override
    public void checkReload() {
        // A call made from the thread that is already inside reload for this key returns at once,
        // so nested calls do not start a second reload. Other threads block on the lock and then
        // run their own reload, which usually finds nothing changed.
        if (!MonitorUtil.isActive(monitorKey)) { // not reloading in this thread
            synchronized (this) { // barrier for multiple threads
                try {
                    MonitorUtil.enter(monitorKey);
                    reload();
                } finally {
                    MonitorUtil.exit(monitorKey);
                }
            }
        }
    }

    @Override
    public boolean isReloading() {
        // Reports the same monitor state that checkReload tests, for the calling thread.
        return MonitorUtil.isActive(monitorKey);
    }

    private void reload() {
        StopWatch sw = log.createStopWatch("HK2#reload");
        try {
            // The capacity covers only the binder classes; the list grows as service classes are
            // added.
            List<Class<?>> clazzes = new ArrayList(monitoredBinderClasses.size());
            clazzes.addAll(monitoredBinderClasses);
            clazzes.addAll(monitoredServiceClasses);
            // Asks JRebel to check all monitored classes. Any class events this produces arrive in
            // onClassEvent and set the flag tested just below.
            ReloaderUtil.checkAndReload(clazzes);

            // Resources are polled before the test so that one pass can handle class changes and
            // file changes together.
            Set<URL> changedResourceURLs = getChangedResourceURLs();
            if (isClassChangeDetected || !changedResourceURLs.isEmpty()) {

                log.infoEcho("Reloading ServiceLocator " + serviceLocator.getName() + "'.");

                if (isClassChangeDetected) {
                    // Take the current set and install an empty one, so that events arriving
                    // during the rest of this reload are kept for the next call instead of being
                    // lost.
                    Set<Class<?>> reloadedClassesTemp = this.reloadedClasses;
                    isClassChangeDetected = false;
                    reloadedClasses = Collections.newSetFromMap(new ConcurrentHashMap<Class<?>, Boolean>());

                    // Re-reification needs the JrServiceLocator subtype; any other locator skips
                    // this step, and binders are still rerun.
                    if (!monitoredServiceClasses.isEmpty() && serviceLocator instanceof JrServiceLocator) {
                        JrServiceLocator jrServiceLocator = (JrServiceLocator) serviceLocator;
                        for (Class<?> clazz : reloadedClassesTemp) {
                            if (monitoredServiceClasses.contains(clazz)) {
                                log.debug("Changed class \"" + clazz.getName() + "\" detected.");
                                jrServiceLocator.rerife(clazz);
                            }
                        }
                    }

                    for (Map.Entry<Binder, List<SystemDescriptor<?>>> e : descriptorsByBinders.entrySet()) {
                        Binder binder = e.getKey();
                        // The binder's exact class must be among the reloaded classes. Because the
                        // listener was added for the class hierarchy, events for that hierarchy
                        // can also place the binder class here.
                        if (reloadedClassesTemp.contains(binder.getClass())) {
                            List<SystemDescriptor<?>> descriptors = e.getValue();
                            // Removing the old descriptors first keeps bind from registering
                            // duplicates of the services the binder added before.
                            if (descriptors != null) {
                                log.debug("Removing descriptors " + descriptors);
                                for (SystemDescriptor<?> descriptor : descriptors) {
                                    ServiceLocatorUtilities.removeOneDescriptor(serviceLocator, descriptor);
                                }
                            }
                            log.debug("Rerunnig binder " + binder);
                            ServiceLocatorUtilities.bind(serviceLocator, binder);
                        }
                    }

                }

                if (!changedResourceURLs.isEmpty()) {
                    for (URL url : changedResourceURLs) {
                        log.infoEcho("Resource {} has changed.", new Object[]{url});
                        // A URL with no recorded descriptors is still reloaded; there is simply
                        // nothing to remove first.
                        Set<Descriptor> descriptors = mappings.get(url);
                        if (descriptors != null) {
                            log.debug("Removing descriptors " + descriptors);
                            for (Descriptor descriptor : descriptors) {
                                ServiceLocatorUtilities.removeOneDescriptor(serviceLocator, descriptor);
                            }
                        }
                        InhabitantsFileReloader.reloadInhabitantsFileByUrls(serviceLocator, url);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so checkReload always returns normally. By
            // this point the class-change flag has already been cleared.
            log.error("Reload failed with: " + e, e);
        } finally {
            sw.stop();
        }
    }

    @Override
    public void registerBinders(List<SystemDescriptor<?>> descriptors) {
        StopWatch sw = log.createStopWatch("HK2#registerBinders");
        try {
            log.trace("{} {} Call to register binder for services {} ", new Object[]{serviceLocator.getName(), BinderContextUtils.class.getClassLoader(), toClassNames(descriptors)});
            // A null result means no binder is current, which is handled by the null branch below.
            // Service classes are registered in both cases.
            Binder binder = BinderContextUtils.getCurrentBinder();
            if (binder != null) {
                // Only binders whose class JRebel can reload are tracked. Descriptors from other
                // binders are not stored, so they are never removed in reload.
                if (reloader.isReloadableClass(binder.getClass())) {
                    log.debug("Current binder class is " + binder.getClass() + ", registering descriptors " + descriptors + " in service locator " + serviceLocator.getName());
                    // Replaces any descriptor list recorded earlier for the same binder instance,
                    // so it holds the descriptors from the latest run.
                    descriptorsByBinders.put(binder, descriptors);
                    monitoredBinderClasses.add(binder.getClass());
                    reloader.addHierarchyReloadListener(binder.getClass(), cel);
                } else if (!reloader.isReloadableClass(binder.getClass())) {
                    log.trace("Register binders called with descriptor classes {} but binder {} in not reloadable class", toClassNames(descriptors), binder.getClass());
                } else {
                    log.trace("Register binders called with descriptor classes {} but no binder detected", toClassNames(descriptors));
                }
            } else {
                log.trace("{} Binder is null for descriptors {}", serviceLocator.getName(), toClassNames(descriptors));
            }
            registerServiceClasses(descriptors);
        } finally {
            sw.stop();
        }
    }

    /**
     * Unreified descriptors, descriptors with a null implementation class and non-reloadable
     * classes are skipped. The set ignores duplicate classes.
     */
    private void registerServiceClasses(List<SystemDescriptor<?>> descriptors) {
        if (descriptors != null) {
            for (SystemDescriptor<?> descriptor : descriptors) {
                Class<?> clazz = null;
                if (descriptor.isReified()) {
                    clazz = descriptor.getImplementationClass();
                    if (clazz != null) {
                        if (reloader.isReloadableClass(clazz)) {
                            monitoredServiceClasses.add(clazz);
                            reloader.addHierarchyReloadListener(clazz, cel);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void registerServiceClass(ActiveDescriptor<?> systemDescriptor) {
        // A null or unreified descriptor is ignored, because its implementation class cannot be
        // asked for yet.
        if (systemDescriptor != null && systemDescriptor.isReified()) {
            Class<?> clazz = systemDescriptor.getImplementationClass();
            if (reloader.isReloadableClass(clazz)) {
                monitoredServiceClasses.add(clazz);
                reloader.addHierarchyReloadListener(clazz, cel);
            }
        }
    }

    @Override
    public void addInhabitantsFileMappings(Map<URL, Set<Descriptor>> newMappings) {
        for (URL url : newMappings.keySet()) {
            log.infoEcho("{} will be monitored for changes", new Object[]{url.toString()});
        }
        this.mappings.putAll(newMappings);
        // Only the new URLs get monitors; URLs added in earlier calls keep the monitors they
        // already have.
        createResourceMonitors(newMappings.keySet());
    }

    private void createResourceMonitors(Collection<URL> urls) {
        for (URL url : urls) {
            MonitoredResource resource = new MonitoredResource(ResourceUtil.asResource(url));
            monitoredResources.put(resource, url);
        }
    }

    /**
     * Returns an empty set when no resource is modified, and reload uses that emptiness to skip
     * file handling.
     */
    private Set<URL> getChangedResourceURLs() {
        Set<URL> urls = new HashSet();
        for (Map.Entry<MonitoredResource, URL> entry : this.monitoredResources.entrySet()) {
            if (entry.getKey().modified()) {
                urls.add(entry.getValue());
            }
        }
        return urls;
    }

    /**
     * Null descriptors give "null". Each entry is followed by ", ", so two descriptors give
     * "a.A, b.B, ".
     */
    private static String toClassNames(Collection<? extends Descriptor> descriptors) {
        if (descriptors == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (Descriptor descriptor : descriptors) {
            // Appends getImplementation(), which is the implementation class name as a string, not
            // a loaded Class.
            sb.append(descriptor.getImplementation()).append(", ");
        }
        return sb.toString();
    }

}
