/*
 * Keeps at most one FileEventProcessor per module in a process-wide singleton, and every access to
 * the map holds its monitor. createProcessor creates a processor only for a module not already
 * present. enforceFileNotification hands an event to every processor. isBackgroundTasksInitialized
 * reports whether any processor has finished setting up its watch. dispose shuts all processors
 * down and empties the map.
 */
package com.talnolio.javarebel.idea.plugin.remoting.fs;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.remoting.engine.FileHandler;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class FileEventProcessorManager {

    private static final Log log = Log.getInstance(FileEventProcessorManager.class);
    /**
     * Guarded by its own monitor in every method.
     */
    private final Map<Module, FileEventProcessor> mapModuleToProcessor = new HashMap<Module, FileEventProcessor>();


    private static final FileEventProcessorManager INSTANCE = new FileEventProcessorManager();

    public static FileEventProcessorManager getInstance() {
        return INSTANCE;
    }

    private FileEventProcessorManager() {
    }

    public void enforceFileNotification(ActionPair actionPair) {
        synchronized (mapModuleToProcessor) {
            // Ensures each processor instance gets the event once, even if it were stored under
            // more than one module key.
            Set<FileEventProcessor> notified = new HashSet<FileEventProcessor>();
            for (FileEventProcessor processor : mapModuleToProcessor.values()) {
                if (!notified.contains(processor)) {
                    notified.add(processor);
                    processor.enforceFileEvent(actionPair);
                }
            }
        }
    }

    public boolean isBackgroundTasksInitialized() {
        synchronized (mapModuleToProcessor) {
            // Starts false, so an empty map reports false; one initialized processor is enough to
            // make it true.
            boolean result = false;
            for (FileEventProcessor fep : mapModuleToProcessor.values()) {
                result = result || fep.isBackgroundTaskInitialized();
            }
            log.debug("isBackgroundTasksInitialized" + result);
            return result;
        }
    }

    public void dispose() {
        log.debug("dispose");
        synchronized (mapModuleToProcessor) {
            for (FileEventProcessor fep : mapModuleToProcessor.values()) {
                fep.dispose();
            }
            // Cleared after disposing, so a later createProcessor for the same module builds a
            // fresh processor.
            mapModuleToProcessor.clear();
        }
    }

    public void createProcessor(@NotNull Module module, @NotNull Configuration conf, @NotNull FileHandler listener) {
        synchronized (mapModuleToProcessor) {
            FileEventProcessor fep = mapModuleToProcessor.get(module);
            // The existing processor is kept, and the new configuration and handler are ignored.
            if (fep != null) {
                log.debug("Got old observer for module '{}' with conf '{}'", module, conf);
                return;
            }
            log.debug("Creating new folder observer for module '{}' with conf '{}'", module, conf);
            // The constructor only schedules the watch setup, so the map entry appears before
            // initialization has finished.
            FileEventProcessor result = new FileEventProcessor(module, conf, listener);
            mapModuleToProcessor.put(module, result);
        }
    }
}
