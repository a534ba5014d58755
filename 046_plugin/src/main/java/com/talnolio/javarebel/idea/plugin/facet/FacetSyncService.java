/*
 * Keeps each module's JRebel facet in step with its rebel.xml. A module whose rebel.xml is allowed
 * and exists gets the facet, and remoting if rebel-remote.xml also exists; a module where
 * rebel.xml is disallowed loses the facet. Modules reported as loaded are queued in pendingScans
 * until isJpsLoaded is set, so sync results are not overwritten when facets are replaced from
 * disk. After that, queued modules are synced in one flush and later ones in a background task
 * each. Removing the facet by hand also deletes its xml files, unless the removal comes from JPS
 * sync or plugin unload.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetManagerListener;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteStateManager;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.setup.IntellijListenerUtil;
import com.talnolio.javarebel.idea.plugin.util.IntellijVersionUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Code to ensure the .iml and rebel.xml files are in sync with each other.
 */
public class FacetSyncService implements Disposable {
    private static final Log log = Log.getInstance(FacetSyncService.class);

    /**
     * Storage-event tracing needs both trace logging and the rebel.ide.log.trace-facet-storage
     * property, and is decided once when the class loads.
     */
    private static final boolean TRACELOG_FACET_STORAGE = log.isTraceEnabled()
            && RebelConf.getBooleanOrDefault("rebel.ide.log.trace-facet-storage", false);

    public static FacetSyncService getInstance(Project project) {
        return project.getService(FacetSyncService.class);
    }
    
    public FacetSyncService(Project project) {
        busConnection = project.getMessageBus().connect();
        // Only beforeFacetRemoved acts; every other callback just traces the event when storage
        // tracing is on.
        busConnection.subscribe(FacetManager.FACETS_TOPIC, new FacetManagerListener() {
            @Override
            public void beforeFacetRemoved(@NotNull Facet facet) {
                logStorageEvent(facet, "beforeFacetRemoved");
                // Only JRebel facets are handled; the cast below relies on this type check.
                if (facet.getTypeId().equals(JRebelFacet.ID)) {
                    if (JRebelFacet.TRACELOG_FACET_ENABLEMENT) {
                        // The Throwable is logged only to capture the call stack of the removal.
                        log.trace("Facet removed", new Throwable());
                    }
                    Module module = facet.getModule();
                    handleFacetRemove((JRebelFacet) facet, module);
                }
            }

            @Override
            public void beforeFacetAdded(Facet facet) {
                logStorageEvent(facet, "beforeFacetAdded");
            }

            @Override
            public void beforeFacetRenamed(Facet facet) {
                logStorageEvent(facet, "beforeFacetRenamed");
            }

            @Override
            public void facetAdded(Facet facet) {
                logStorageEvent(facet, "facetAdded");
            }

            @Override
            public void facetRemoved(Facet facet) {
                logStorageEvent(facet, "facetRemoved");
            }

            @Override
            public void facetConfigurationChanged(Facet facet) {
                logStorageEvent(facet, "facetConfigurationChanged");
            }

            @Override
            public void facetRenamed(Facet facet, String oldName) {
                logStorageEvent(facet, "facetRenamed");
            }

            private void logStorageEvent(Facet facet, String event) {
                if (TRACELOG_FACET_STORAGE) {
                    // The identity hash tells apart facet instances that share the same type ID.
                    log.trace("facet event for " + facet.getTypeId() + ", ID=" + System.identityHashCode(facet) + " " + event, new Throwable());
                }
            }
        });

        // With a workspace model loaded from cache, facets can still be replaced when the JPS
        // project loads from disk, so sync waits for that event; otherwise it waits only until
        // indexing ends.
        if (isLoadedFromCache(project)) {
            delaySyncOnWorkspaceModelRefresh(project);
        } else {
            // Not loaded from cache, sync as soon as the project is smart
            DumbService instance = DumbService.getInstance(project);
            instance.runWhenSmart(() -> {
                isJpsLoaded.set(true);
                flushPendingScans();
            });
        }
        modulesCallback = IntellijListenerUtil.listenForLoadedModules((eventProject, module) -> {
            // Module-loaded events from other projects are ignored.
            if (project == eventProject) {
                runDelayedSyncCheck(module);
            }
        });
    }

    @Override
    public void dispose() {
        // Clearing the queue means a flush that runs after disposal finds no modules to sync.
        modulesCallback.dispose();
        pendingScans.clear();
        busConnection.disconnect();
    }

    /**
     * Does nothing unless the module has JRebel enabled. It marks the facet dispose-pending first,
     * then tears down remoting state when remoting is on. Config files are deleted only for a
     * removal the user made.
     */
    private void handleFacetRemove(JRebelFacet facet, Module module) {
        IntellijIdeModule jrModule = new IntellijIdeModule(module);
        if (jrModule.isJRebelEnabled()) {
            facet.prepareForRemove();
            if (jrModule.isRemoteServerSupportEnabled()) {
                log.info("JRebel Facet was removed from {}, disabling remoting", module);
                IntellijFileEventProcessorManager.getInstance().dispose(module);
                IntellijRemoteStateManager.getInstance().removeHashCache(module);
            }
            
            if (!isJpsSyncTriggeredFacetRemove()) {
                // Config files are only deleted when not removed by JPS sync or plugin unload
                log.info("JRebel Facet was manually removed from {}, backing up and deleting xml configuration", module);
                RebelXML rebelXML = RebelXML.getInstance(module);
                if (!rebelXML.exists()) {
                    rebelXML.updateForLocationChange();
                }
                rebelXML.delete();
                if (jrModule.isRemoteServerSupportEnabled()) {
                    RemoteXML.getInstance(module).delete();
                }
            } else {
                log.trace("Automatic facet remove in {}, not deleting xml files as it's not user intention", module);
            }
        }
    }

    /**
     * Modules waiting for isJpsLoaded; runDelayedSyncCheck adds to the tail and flushPendingScans
     * pops from the head, so they sync in arrival order.
     */
    private final Deque<Module> pendingScans = new ArrayDeque<>();
    private final MessageBusConnection busConnection;
    private final Disposable modulesCallback;
    /**
     * Set once sync may run: when the project becomes smart, when the JPS loaded event arrives, or
     * when registering that listener fails. It is never reset.
     */
    private final AtomicBoolean isJpsLoaded = new AtomicBoolean();

    /**
     * Runs on the thread of the runWhenSmart callback, not in a background task.
     */
    private void flushPendingScans() {
        while (!pendingScans.isEmpty()) {
            Module module = pendingScans.pop();
            syncFacetsWithModule(module);
        }
    }

    /**
     * Example: a module loaded before JPS finishes is queued and synced by the later flush; a
     * module loaded afterwards gets its own non-cancellable background task.
     */
    private void runDelayedSyncCheck(Module module) {
        if (!isJpsLoaded.get()) {
            log.debug("Project will have facets replaced from disk, delay sync for {}", module);
            pendingScans.add(module);
        } else {
            ProgressManager.getInstance().run(new Task.Backgroundable(module.getProject(), "JRebel Facet Synchronize task", false) {
                @Override
                public void run(@NotNull ProgressIndicator indicator) {
                    syncFacetsWithModule(module);
                }
            });
        }
    }

    /**
     * Only two of the four facet/allowed combinations cause a change. A missing facet with
     * rebel.xml allowed may be added, and an existing facet with rebel.xml disallowed is removed;
     * the other two leave the module as it is.
     */
    private void syncFacetsWithModule(Module module) {
        if (module.isDisposed()) return;
        JRebelFacet facet = JRebelFacet.getInstance(module);
        boolean rebelXmlAllowed = new RebelXmlUtils(module).isRebelXmlAllowed();
        log.info("{} facet {}, rebelXmlAllowed {}", module, facet, rebelXmlAllowed);
        if (facet == null && rebelXmlAllowed) {
            addMissingJRebelFacetIfRebelXmlExists(module);
        } else if (facet != null && !rebelXmlAllowed) {
            removeFacetFromDisallowed(facet);
        }
    }

    /**
     * The modifiable model is created inside a read action and the facet is removed from it at
     * once. The commit is deferred with invokeLater onto the event dispatch thread and runs in a
     * write action.
     */
    private void removeFacetFromDisallowed(JRebelFacet facet) {
        Application app = ApplicationManager.getApplication();
        Module module = facet.getModule();
        log.info("Module {} should not have JRebel but has the facet. Schedule removing.",
                module.getName());
        ModifiableFacetModel model = app.runReadAction((Computable<ModifiableFacetModel>) () -> FacetManager
                .getInstance(module).createModifiableModel());
        model.removeFacet(facet);
        app.invokeLater(() -> app.runWriteAction((Runnable) model::commit));
    }

    /**
     * Each xml lookup runs in a read action and yields null if the module was disposed in the
     * meantime, which ends the method. The facet is created and JRebel enabled only when rebel.xml
     * exists. Remoting starts only when both files exist; rebel-remote.xml alone just logs a
     * warning.
     */
    private void addMissingJRebelFacetIfRebelXmlExists(Module module) {
        log.trace("addMissingJRebelFacetIfRebelXmlExists()");
        Application app = ApplicationManager.getApplication();
        RebelXML rebelXml = app.runReadAction((Computable<RebelXML>) () -> module.isDisposed() ? null : RebelXML.getInstance(module));
        if (rebelXml == null) {
            log.info("module '{}' has been dispoesd now, skip rebe.xml facet sync", module);
            return;
        }
        if (rebelXml.exists()) {
            log.info("rebel.xml found in {} located in '{}', but no JRebel facet exist for the module. Create the facet.", module, rebelXml.locationInfo());
            JRebelFacetAction.createFacet(module);
            new IntellijIdeModule(module).setJRebelEnabled(true);
        }
        RemoteXML remoteXml = app.runReadAction((Computable<RemoteXML>) () -> module.isDisposed() ? null : RemoteXML.getInstance(module));
        if (remoteXml == null) {
            log.info("module '{}' has been dispoesd now, skip rebel-remote.xml facet sync", module);
            return;
        }
        if (rebelXml.exists() && remoteXml.exists()) {
            log.info("rebel-remote.xml for {} located in '{}', enable remoting", module, remoteXml.locationInfo());
            RemotingUtils.getInstance(module).initRemoting();
        } else if (remoteXml.exists()) {
            // Remoting is not enabled without a rebel.xml
            log.warn("rebel-remote.xml for {} located in '{}', but no rebel.xml. Illegal state and not enabling remoting", module, remoteXml.locationInfo());
        }
    }

    /**
     * WorkspaceModel is reached by reflection, with the class name chosen by platform build:
     * builds newer than 232.0.0 use the backend package. Any failure is logged and treated as not
     * loaded from cache, which sends the constructor down the runWhenSmart path.
     */
    private boolean isLoadedFromCache(Project project) {
        try {
            ClassLoader classLoader = Application.class.getClassLoader();
            Class<?> workspaceModelClass;
            if (IntellijVersionUtil.isNewerThan("232.0.0")) {
                workspaceModelClass = classLoader.loadClass("com.intellij.platform.backend.workspace.WorkspaceModel");
            } else {
                workspaceModelClass = classLoader.loadClass("com.intellij.workspaceModel.ide.WorkspaceModel");
            }
            Method getInstance = workspaceModelClass.getMethod("getInstance", Project.class);
            Object workspaceModel = getInstance.invoke(null, project);
            Method getLoadedFromCache = workspaceModel.getClass().getMethod("getLoadedFromCache");
            return (boolean)getLoadedFromCache.invoke(workspaceModel);
        } catch (Exception e) {
            log.warn("Failed to check if WorkspaceModel loaded from cache", e);
            return false;
        }
    }

    /**
     * Subscribes a dynamic proxy implementing JpsProjectLoadedListener to the LOADED topic. The
     * proxy answers equals and hashCode by identity and toString with a fixed name. On loaded it
     * sets isJpsLoaded and flushes the queue once the project is smart; every other call returns
     * null.
     */
    private void delaySyncOnWorkspaceModelRefresh(Project project) {
        try {
            ClassLoader classLoader = Application.class.getClassLoader();
            Class<?> listenerClass = classLoader.loadClass("com.intellij.workspaceModel.ide.JpsProjectLoadedListener");
            // The LOADED topic lives on the Kotlin companion object and is read by reflection
            Class<?> kotlinCompanion = classLoader.loadClass("com.intellij.workspaceModel.ide.JpsProjectLoadedListener$Companion");
            Field loadedField = kotlinCompanion.getDeclaredField("LOADED");
            loadedField.setAccessible(true);
            Topic jpsLoadedTopic = (Topic) loadedField.get(null);
            Object jpsLoadedListener = Proxy.newProxyInstance(
                    FacetSyncService.class.getClassLoader(),
                    new Class[] { listenerClass },
                    (proxy, method, args) -> {
                        if (method.getName().equals("equals")) {
                            return proxy == args[0];
                        } else if (method.getName().equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        } else if (method.getName().equals("toString")) {
                            return "JpsProjectLoadedListener";
                        } else if (method.getName().equals("loaded")) {
                            isJpsLoaded.set(true);
                            log.debug("JPS project loaded, release module add events");
                            DumbService.getInstance(project).runWhenSmart(this::flushPendingScans);
                        }
                        return null;
                    });
            busConnection.subscribe(jpsLoadedTopic, jpsLoadedListener);
            log.debug("Waiting for JpsProjectLoadedListener event before facet sync");
        } catch (Exception e) {
            // Setting the flag here lets modules sync right away instead of waiting for an event
            // that no listener will receive.
            log.warn("Failed to register JPS load listener, facet sync results may be overwritten", e);
            isJpsLoaded.set(true);
        }
    }

    /**
     * Walks the current stack from the innermost frame outward and returns at the first decisive
     * frame. A JpsProjectModelSynchronizer class, or DynamicPlugins in unloadPlugin or
     * unloadPluginWithProgress, gives true; ProjectFacetsConfigurator gives false. Example: if
     * ProjectFacetsConfigurator sits at index 5 and the synchronizer at index 9, the result is
     * false and the removal counts as manual.
     */
    private boolean isJpsSyncTriggeredFacetRemove() {
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            String className = frame.getClassName();
            int lastDot = className.lastIndexOf('.');
            // Keeps the part after the last dot, or the whole name for a class without a package.
            // Nested classes keep their $ suffix, so startsWith also matches
            // JpsProjectModelSynchronizer$ frames.
            String simpleName = className.substring(lastDot == -1 ? 0 : lastDot + 1);
            if (simpleName.startsWith("JpsProjectModelSynchronizer")) {
                return true;
            }
            if ("DynamicPlugins".equals(simpleName) && ("unloadPlugin".equals(frame.getMethodName()) ||
                    "unloadPluginWithProgress".equals(frame.getMethodName()))) {
                return true;
            }
            if (className.equals("com.intellij.facet.impl.ProjectFacetsConfigurator")) {
                return false;
            }
        }
        return false;
    }
}
