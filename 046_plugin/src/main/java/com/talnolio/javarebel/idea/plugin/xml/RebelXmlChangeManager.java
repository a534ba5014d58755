/*
 * Project service that subscribes to virtual file system change events when it is constructed and
 * republishes changes to configuration files, per module, on the XML_CHANGE topic. For each event,
 * the file name is checked with FSController and the owning module is resolved through the
 * project's file index. A source set module is replaced by the other module whose content root is
 * the file's nearest ancestor. Listeners are called synchronously. XmlChangeListener defers to the
 * application's event thread and then asks the file event processor manager to handle the
 * configuration change for that module.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.FileIndexFacade;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.jrebel.remoting.fsobserver.FSController;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * This class is used to manage the change listeners applied to XML configuration file modifications.
 */
public class RebelXmlChangeManager {
    private static final Log log = Log.getInstance(RebelXmlChangeManager.class);

    /**
     * Subscribers receive the owning module and the changed file; notifyModification publishes on
     * the module's project bus.
     */
    public static final Topic<RebelXmlChangeListener> XML_CHANGE = new Topic<>("Xml configuration changes", RebelXmlChangeListener.class);

    public static RebelXmlChangeManager getInstance(@NotNull Project project) {
        return project.getService(RebelXmlChangeManager.class);
    }

    public RebelXmlChangeManager(@NotNull final Project project) {
        final MessageBus bus = project.getMessageBus();
        final MessageBusConnection connection = bus.connect();
        connection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
            @Override
            public void before(@NotNull List<? extends VFileEvent> events) {
            }

            public void after(@NotNull List<? extends VFileEvent> events) {
                // Events that arrive after the project is disposed are dropped, because its file
                // index and modules can no longer be queried.
                if (project.isDisposed()) {
                    return;
                }
                FileIndexFacade projectIndex = FileIndexFacade.getInstance(project);
                for (VFileEvent event : events) {
                    VirtualFile changedFile = event.getFile();
                    // Events without a file are skipped; the filter goes by file name alone, so a
                    // matching name anywhere in the project qualifies.
                    if (changedFile != null && FSController.isConfigurationFile(changedFile.getName())) {
                        Module module = projectIndex.getModuleForFile(changedFile);
                        // source set modules are mapped to their parent module
                        if (module != null && RebelXmlUtils.isModuleTypeSourceSet(module)) {
                            // This can yield null when no other module's content root contains the
                            // file, which leads to the warning below.
                            module = getParentModule(project, module, changedFile);
                        }
                        // A disposed module is skipped silently; only a missing module is logged.
                        if (module != null && !module.isDisposed()) {
                            notifyModification(module, changedFile);
                        }
                        if (module == null) {
                            RebelXmlChangeManager.log.warn("rebel.xml '{}' changed under project '{}' but " +
                                    "is not associated with any module", changedFile, project.getName());
                        }
                    }
                }
            }
        });
    }

    public void notifyModification(@NotNull Module module, @NotNull VirtualFile changedFile) {
        // A deleted file reports timestamp 0, and its trace contents show as "<deleted>".
        long timestamp = changedFile.exists() ? changedFile.getModificationStamp() : 0;

        log.info("Changed xml configuration '{}', timestamp={} in module '{}', notifying listeners", changedFile, timestamp, module.getName());

        // The file text is loaded only when trace logging is on, so reading the contents costs
        // nothing otherwise.
        if (log.isTraceEnabled()) {
            try {
                String contents = changedFile.exists() ? VfsUtil.loadText(changedFile) : "<deleted>";
                log.trace("Contents:\n{}", contents);
            } catch (IOException e) {
                log.warn("Could not read contents", e);
            }
        }

        MessageBus messageBus = module.getProject().getMessageBus();
        // syncPublisher calls every subscribed listener before this method returns.
        messageBus.syncPublisher(XML_CHANGE).configChanged(module, changedFile);
    }

    /**
     * Walks up the directory structure and returns the "parent module" for the currently edited file.
     * This is used on source sets to find the primary module associated with the file.
     *
     * If no such module exists or it cannot be found, `null` is returned.
     *
     * @param project The root project.
     * @param child The edited module.
     * @param file The file that has been edited.
     * @return The discovered parent module.
     */
    private @Nullable Module getParentModule(@NotNull Project project, @NotNull Module child, @NotNull VirtualFile file) {
        ModuleManager moduleManager = ModuleManager.getInstance(project);
        // Rebuilt on each call from every module's content roots, skipping the child so the source
        // set itself is never returned; if two modules share a root, the one later in getModules
        // overwrites the earlier.
        Map<VirtualFile, Module> rootToModule = new HashMap<>();
        for (Module module : moduleManager.getModules()) {
            for (VirtualFile contentRoot : ModuleRootManager.getInstance(module).getContentRoots()) {
                if (!module.equals(child)) {
                    rootToModule.put(contentRoot, module);
                }
            }
        }
        VirtualFile parent = file;
        // The walk starts at the file itself, so the nearest enclosing root wins. For example, for
        // /p/app/src/rebel.xml with roots /p and /p/app, it returns the module owning /p/app.
        while (parent != null) {
            Module m = rootToModule.get(parent);
            if (m != null) {
                return m;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static class XmlChangeListener implements RebelXmlChangeListener {
        @Override
        public void configChanged(@NotNull Module module, @NotNull VirtualFile xmlFile) {
            // Defers the work onto the application's event thread instead of the publisher's
            // thread, and runs the reconfiguration inside a read action there.
            ApplicationManager.getApplication().invokeLater(() -> {
                ApplicationManager.getApplication().runReadAction((Runnable) () -> IntellijFileEventProcessorManager.getInstance().confChangedForProject(module));
            });
        }
    }
}
