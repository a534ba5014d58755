/*
 * Keeps one process-wide map from watched path to FileEventProcessor and is the entry point for
 * creating, finding, notifying and disposing processors. Every access to the map synchronizes on
 * the map itself. Disposal goes from disposeForPath into FileEventProcessor.dispose, which calls
 * back into removeProcessorFromMap under the same lock. Whether processors start file observers at
 * all is decided once, when the class loads, from a configuration property. The broadcast calls
 * for compile stages and forced file events reach each distinct processor once.
 */
package com.talnolio.javarebel.idea.plugin.remoting.fs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.remoting.patchers.Linux64Patcher;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Theoretically we may use one file system processor for multiple paths, but
 * currently we have one-to-one relation: file system processor --> path.
 * Each processor has exactly one path.
 * <p/>
 * If we later share same processor for different paths then pay attention
 * to order of events, especially in {@link FileEventProcessorManager#disposeForPath(String)}.
 */
public class FileEventProcessorManager {
    static private final Log log =Log.getInstance("Remoting");
    /**
     * Guarded by its own monitor. Keys are compared as exact strings, so two different spellings
     * of one folder get separate processors.
     */
    private final Map<String, FileEventProcessor> mapPathToProcessor = new HashMap<String, FileEventProcessor>();
    /**
     * The only instance, exposed through getInstance.
     */
    private final static FileEventProcessorManager INSTANCE = new FileEventProcessorManager();
    /**
     * Decides whether new processors start a folder observer and whether Linux64 patching is
     * attempted.
     */
    private static boolean useListeners=true;

    static{
        // Only the value false, in any case, turns listeners off; any other value, or no value,
        // keeps them on.
        final String val=JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.remoting_listeners");
        if("false".equalsIgnoreCase(val)){
            useListeners=false;
        }else{
            useListeners=true;
        }
    }

    public boolean isUseListeners(){
        return useListeners;
    }

    //==============================================================================
    // getInstance
    //==============================================================================

    public static FileEventProcessorManager getInstance() {
        return INSTANCE;
    }

    //==============================================================================
    // Constructor
    //==============================================================================

    /*
    Have private constructor to exclude possibility to create second instance
    accidentally.
     */
    private FileEventProcessorManager() {
        //nop
    }

    //==============================================================================
    // notifyAllFileObserversAboutCompilationStage
    //==============================================================================

    public void notifyAllFileObserversAboutCompilationStage(@NotNull CompileContext compileContext, boolean beforeStartCompilation) {
        synchronized (mapPathToProcessor) {
            // The set makes sure a processor mapped under several paths is called only once. The
            // map lock is held for the whole loop, so no processor is created or disposed in the
            // meantime.
            Set<FileEventProcessor> notified = new HashSet<FileEventProcessor>();
            for (FileEventProcessor p : mapPathToProcessor.values()) {
                if (!notified.contains(p)) {
                    notified.add(p);
                    if (beforeStartCompilation) {
                        p.notifyAboutCompilation(compileContext, true);
                    }
                    else{
                        p.notifyAboutCompilation(compileContext, false);
                    }
                }
            }
        }
    }

    //==============================================================================
    // enforceFileNotification
    //==============================================================================

    public void enforceFileNotification(File file, OpType type) {
        synchronized (mapPathToProcessor) {
            // Every processor receives the event, whatever path it watches. Handlers run while the
            // map lock is held, so creation and disposal wait for them.
            Set<FileEventProcessor> notified = new HashSet<FileEventProcessor>();
            for (FileEventProcessor p : mapPathToProcessor.values()) {
                if (!notified.contains(p)) {
                    notified.add(p);
                    p.enforceFileEvent(file, type);
                }
            }
        }
    }

    //==============================================================================
    // findForPath
    //==============================================================================

    /**
     *
     * @param path watched path
     * @return processor, or null if none exists for the path
     */
    @Nullable
    public FileEventProcessor findForPath(@NotNull final String path) {
        // An exact string lookup under the map lock; it returns null when no processor is mapped.
        synchronized (mapPathToProcessor) {
            FileEventProcessor result = mapPathToProcessor.get(path);
            return  result;
        }
    }

    //==============================================================================
    // makeLinux64PatchingIfNeeded
    //==============================================================================

    private void makeLinux64PatchingIfNeeded() {
        // Fetches the patcher application component and starts patching only when listeners are
        // enabled and the patcher says it is needed. A missing component is logged as an error.
        final Linux64Patcher patcher =
                (Linux64Patcher) ApplicationManager.getApplication().getComponent(Linux64Patcher.class);

        if (patcher != null) {
            if (isUseListeners() && patcher.needsPatching()) {
                log.warn(Thread.currentThread().getName()+" starting Linux64Patching");
                patcher.startPatching();
            }
        } else {
            log.error( "patcher == null");
        }
    }

    //==============================================================================
    // createProcessorForFolder
    //==============================================================================

    @NotNull
    public FileEventProcessor createProcessorForFolder(@NotNull Module module, @NotNull String path) {
        synchronized (mapPathToProcessor) {
            // Runs under the map lock on every call, before any new processor is constructed.
            makeLinux64PatchingIfNeeded();
            FileEventProcessor result = mapPathToProcessor.get(path);
            // An existing processor for the same path is reused, so the module passed in a later
            // call is ignored. New processors always watch the subtree.
            if (result == null) {
                log.debug("Creating new folder observer for '" + path + "'");
                // The constructor only schedules observer setup, so the processor is in the map
                // before its observer exists.
                result = new FileEventProcessor(this, path, true, module);
               mapPathToProcessor.put(path, result);
            }
            else {
                log.debug("The Folder processor exists: '" + path + "'");
            }

            return result;
        }
    }

    //==============================================================================
    // disposeForPath
    //==============================================================================

    public boolean disposeForPath(@NotNull final String path) {
        // Looked up under one lock acquisition and disposed under a second one, because dispose
        // needs the caller to hold the map lock. Returns false only when no processor is mapped
        // for the path.
        final FileEventProcessor processor = findForPath(path);
        if (processor == null) {
            return false;
        }

        synchronized (mapPathToProcessor) {
            processor.dispose();
        }

        return true;
    }

    /**
     * Compares by identity and removes every entry for the processor, not just the first one
     * found.
     */
    void removeProcessorFromMap(@NotNull FileEventProcessor processor) {
        synchronized (mapPathToProcessor) {
            Iterator<Map.Entry<String, FileEventProcessor>> iterator = mapPathToProcessor.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, FileEventProcessor> entry = iterator.next();
                if (entry.getValue() == processor) {
                    iterator.remove();
                }
            }
        }
    }
}
