/*
 * Watches one folder path and turns its file-system events into remoting actions for the
 * registered handlers. The constructor starts a cancellable background task that creates the
 * folder observer in addWatch. The observer's listener maps each FSEvent to an OpType and calls
 * enforceFileEvent, which passes the event to every FileHandler. A modified file named rebel.xml
 * is also handed to a TriggerBuffer, whose action reinitializes the RemotingComponent of each
 * registered module whose rebel.xml matches. The disposed flag is set by dispose, which also
 * removes this processor from its manager; after that, events and module registrations are
 * ignored.
 */
package com.talnolio.javarebel.idea.plugin.remoting.fs;

import com.intellij.openapi.compiler.CompileContext;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.remoting.engine.ActionPair;
import com.talnolio.javarebel.idea.plugin.remoting.engine.FileHandler;
import com.talnolio.javarebel.idea.plugin.remoting.engine.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSController;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEvent;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEventListener;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSFolderObserver;
import org.zeroturnaround.jrebel.ide.common.utils.lookup.Lookup;
import org.zeroturnaround.jrebel.ide.common.utils.lookup.Lookups;

/**
 * Implements FSController and passes itself in that role to the observer it creates in addWatch,
 * so that observer can query the ignore rules and lookup below.
 */
public class FileEventProcessor implements FSController {

    static private final Log log =Log.getInstance("Remoting");
    /**
     * Platform path separator, used only in the rebel.xml name check in enforceFileEvent.
     */
    static private final String FILE_SEPARATOR = System.getProperty("file.separator");
    // time to wait for rebel.xml to be changed after incoming fileModified event
    static private final int REBEL_XML_REFRESH_WAIT_TIM_IN_MILLISECONDSE = SystemUtils.IS_OS_MAC?22000:1000;
    /**
     * Candidate observer class names passed to FSFolderObserver.makeForFirstFoundClass;
     * FSVFSObserver is the only entry.
     */
    static private final String[] FILE_OBSERVER_CLASS_NAMES = new String[] {FSVFSObserver.class.getName()};

    /**
     * Owning manager; dispose calls back into it so that the path-to-processor map drops this
     * processor.
     */
    private final FileEventProcessorManager manager;

    /**
     * Modules whose rebel.xml changes should trigger a remoting reinit. Guarded by synchronizing
     * on the list itself, and registration skips duplicates.
     */
    private final Collection<Module> modules =new LinkedList<Module>();
    /**
     * Collects modified rebel.xml files and runs the reinit action once the wait above has passed;
     * assigned once, in the constructor.
     */
    private TriggerBuffer<File> rebelXmlBuffer;
    /**
     * Copy-on-write so that enforceFileEvent, which may run on many threads, can iterate while
     * handlers are added or removed without a lock.
     */
    private final List<FileHandler> fileHandlerList =new CopyOnWriteArrayList<FileHandler>();

    /**
     * There's possibility that background task won't set folderObserver,
     * e.g. if it was cancelled
     */
    private volatile FSFolderObserver folderObserver;
    /**
     * Path watched by this processor.
     */
    private String path;
    /**
     * For handy debugging.
     * @see FileEventProcessor#isBackgroundTaskInitializedSuccessfuly()
     */
    private volatile boolean backgroundTaskInitializedSuccessfuly;

    /**
     * Project of the module this processor was created for
     */
    private final Project currentProject;

    /**
     * true - processor is disposed, we cannot accept events
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);


    //==============================================================================

    public void addHandler(FileHandler handler) {
        // Duplicates are refused, as judged by the handler's equals, so a handler sees each event
        // only once.
        if(!fileHandlerList.contains(handler)) {
            fileHandlerList.add(handler);
        }
        else {
            log.debug("Can't add second handler for path " + path + " (this handler is already added for this listener)");
        }
    }

    //==============================================================================
    // removeHandler
    //==============================================================================

    public boolean removeHandler(@NotNull FileHandler handler) {
        // Returns false when the handler was not registered.
        return fileHandlerList.remove(handler);
    }

    //==============================================================================
    // dispose
    //==============================================================================

    /**
     * This method must be called from the thread which owns
     * {@link FileEventProcessorManager#mapPathToProcessor} outer lock (synchronized block).
     */
    public void dispose() {
        // Only the first call does the work; repeated or concurrent calls return at once.
        if (disposed.compareAndSet(false, true)) {
            try {
                log.debug("Dispose processor : '" + path + "'");
                // Removes every map entry that points at this processor. The map lock taken inside
                // is reentrant for a caller that already holds it, as required above.
                manager.removeProcessorFromMap(this);
                // The observer is still null if listeners are disabled, or if the background task
                // was cancelled, failed or has not yet finished.
                if (folderObserver != null) {
                    log.debug("Disposing folder observer " + folderObserver);
                    folderObserver.dispose();
                }
                else {
                    log.warn("Detected null folder observer for " + path);
                }
            }
            finally {
                // Because this runs in finally, handlers and modules are dropped even when
                // disposing the observer throws.
                fileHandlerList.clear();
                synchronized (modules) {
                    modules.clear();
                }
            }
        }
    }

    /**
     * Ignored once disposed, so a late registration cannot refill the list that dispose cleared.
     */
    public void registerModuleForXmlChanges(Module module){
        synchronized (modules) {
            if(!disposed.get()) {
                log.debug("registering module for XML changes " + module.getName());
                if(modules.contains(module)){
                    log.debug("module already present: " + module.getName());
                    return;
                }
                modules.add(module);
            }
        }
    }

    public void unregisterModuleForXmlChanges(Module module){
        synchronized (modules) {
            // Same guard as registration; after disposal the list is already empty.
            if(!disposed.get()) {
                log.debug("unregistering module from XML changes " + module.getName());
                modules.remove(module);
            }
        }
    }

    //==============================================================================
    // constructor
    //==============================================================================

    /**
     * May be called from non-EDT.
     *
     * @param manager Parent manager
     * @param path Path to watch
     * @param watchSubtree true if subfolders are to be watched too.
     * @param module module whose project is used for the initialization task
     */
    FileEventProcessor(@NotNull FileEventProcessorManager manager, @NotNull final String path, final boolean watchSubtree, @NotNull final Module module)
    {
        this.manager = manager;
        currentProject = module.getProject();

        // The buffer's action only reads the module list when it fires, so it is safe to build it
        // before the other fields are set.
        rebelXmlBuffer = new TriggerBuffer<File>(refreshRebelXmlTriggerAction(), REBEL_XML_REFRESH_WAIT_TIM_IN_MILLISECONDSE);

        this.path = path;
        log.debug("Creating file system listener for " + path + " " +(watchSubtree? " Watch subtree " : ""));
        // If listeners are switched off in configuration, no task starts and folderObserver stays
        // null.
        if( manager.isUseListeners()) {
            try {
                // ProgressManager.run is called on the event dispatch thread: directly when
                // already on it, and otherwise posted there through progressInEDT.
                if (SwingUtilities.isEventDispatchThread()) {
                    ProgressManager.getInstance().run(getProcess(path, watchSubtree,module));
                } else {
                    progressInEDT(path, watchSubtree,module);
                }
            }
            catch (Exception e) {
                // Failures while starting the task are only logged, so the constructor still
                // returns and the manager still maps the processor.
                log.error(e);
            }
        }
    }

    /**
     * Posts the task start to the event dispatch thread. The constructor can return before the
     * task has been queued.
     */
    private void progressInEDT(final String path, final boolean watchSubtree, final Module module) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ProgressManager.getInstance().run(getProcess(path, watchSubtree,module));
            }
        });
    }

    private Task getProcess(final String path, final boolean watchSubtree, final Module module) {
        // A cancellable backgroundable task named after the module. It runs addWatch and records
        // success, while a daemon watcher thread stops it if the user cancels.
        return new Task.Backgroundable(module.getProject(), module.getName()+" remote server support initialization", true) {
            public void run(@NotNull final ProgressIndicator progressIndicator) {
                // Captured so the watcher thread can stop this exact thread.
                final Thread progress=Thread.currentThread();
                Thread killer= new Thread(getKillerTarget(progressIndicator, progress));
                // A daemon thread, so the watcher never keeps the JVM running.
                killer.setDaemon(true);
                killer.start();
                try {
                    log.debug("Initializing folder observation for "+path+" ("+watchSubtree+")");
                    addWatch(path, watchSubtree);
                    // Set only after addWatch returns normally; any throwable caught below leaves
                    // it false.
                    backgroundTaskInitializedSuccessfuly = true;
                    log.debug("Done initializing file observer for " + path);
                }
                catch (ThreadDeath e){
                    log.warn("Remote server support initialization canceled for "+module.getName());
                    log.warn("killing thread: "+progress.getName());
                    log.warn(e);
                }
                catch (NoClassDefFoundError e) {
                    log.error("Failed to initialize JNotify");
                    log.error(e);
                }
                catch (Throwable e) {
                    log.error("Exception during setting up JNotify");
                    log.error(e);
                }
            }

            // Polls once a second while the indicator is running and not cancelled. Only a
            // cancellation stops the task thread, so after a normal finish the watcher simply
            // exits.
            private Runnable getKillerTarget(final ProgressIndicator progressIndicator, final Thread progress) {
                return new Runnable(){@Override public void run() {
                    // stop the initialization thread once the user cancels the task
                    while (!progressIndicator.isCanceled() && progressIndicator.isRunning()) {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e) {
                        }
                    }
                    if(progressIndicator.isCanceled()) {
                        progress.stop();
                    }
                }};
            }
        };
    }

    //==============================================================================
    // enforceFileEvent
    //==============================================================================

    /**
     * Note: This can be called in many threads simultaneously.
     */
    void enforceFileEvent(File file, OpType type) {
        // Events that arrive after disposal are dropped.
        if(!disposed.get()) {
            try {
                String name=file.getName();
                // Only modifications of a file named rebel.xml go to the buffer. Other files and
                // other op types reach only the handlers.
                if (type.equals(OpType.fileModified) && (name.endsWith(FILE_SEPARATOR + "rebel.xml") || name.equals("rebel.xml"))) {
                    rebelXmlBuffer.scheduleTrigger(file);
                }
                // Every handler sees every event, including rebel.xml changes, each wrapped as a
                // single-element collection of one ActionPair.
                for (FileHandler handler : fileHandlerList) {
                    handler.provide(Collections.singleton(new ActionPair(file, type)));
                }
                // getCanonicalPath can throw an IOException, which is caught below. The handlers
                // have already run by that point.
                log.debug(type + " " + file.getCanonicalPath());
            }
            catch (Exception e) {
                // Any failure is logged and not passed back to the caller. An exception from one
                // handler skips the handlers after it for this event.
                log.error(e);
            }
        }
    }


    /**
     * Forwards the compile stage to the folder observer, with the context wrapped in a Lookup.
     * True selects beforeCompilation and false selects afterCompilation.
     */
    void notifyAboutCompilation(CompileContext compileContext, boolean beforeCompilation) {
        if(!disposed.get()) {
            try {
                Lookup lookup = Lookups.make(compileContext);
                if (beforeCompilation)
                    folderObserver.beforeCompilation(lookup);
                else
                    folderObserver.afterCompilation(lookup);
            }
            catch (Exception e) {
                log.error(e);
            }
        }
    }

    //==============================================================================
    // addWatch
    //==============================================================================

    /**
     * @param path path to watch
     * @param watchSubtree true if subfolders are to be watched too
     */
    @SuppressWarnings({"deprecation"})
    private void addWatch(@NotNull String path, boolean watchSubtree) {
        // Uses the first available class from FILE_OBSERVER_CLASS_NAMES for this single path and
        // hands this processor to it as controller. This runs on the background task's thread.
        folderObserver = FSFolderObserver.makeForFirstFoundClass(this, new File[]{new File(path)}, watchSubtree, FILE_OBSERVER_CLASS_NAMES);
        // Each observer callback is converted and routed through enforceFileEvent, so it gets the
        // same disposal check and rebel.xml handling as forced events.
        folderObserver.addFSEventListener(new FSEventListener() {
            public void onFSEvent(FSFolderObserver fsFolderObserver, File file, FSEvent fsEvent) {
                enforceFileEvent(file, fsEvent2OpType(fsEvent));
            }

            /**
             * Converter-like method
             *
             * @param event one from the observer
             * @return op type
             */
            public OpType fsEvent2OpType(FSEvent event) {
                final OpType result;

                // Renames and attribute changes count as modifications, and folder creation counts
                // as an addition. For example, RENAMED gives fileModified, so renaming a file
                // called rebel.xml also schedules a reinit.
                switch (event) {
                    case MODIFIED:
                    case RENAMED:
                    case ATTRCHANGED: result = OpType.fileModified;
                        break;
                    case CREATED:
                    case FOLDER_CREATED: result = OpType.fileAdded;
                        break;
                    case DELETED: result = OpType.fileDeleted;
                        break;
                    // Any other event kind throws an Error out of the listener callback.
                    default: throw new Error("Unexpected FS situation, provided unknown event type [" + event + ']');
                }

                return result;
            }
        });
    }

    //==============================================================================
    // refreshRebelXmlTriggerAction
    //==============================================================================

    private TriggerAction<File> refreshRebelXmlTriggerAction() {
        return new TriggerAction<File>() {
            @Override
            public void onTrigger(Collection<File> data) {
                // Returns early when no module is registered.
                if(modules.isEmpty()){
                    return;
                }
                // Setting the custom property rebel.intellij.remoting_reinit_listener to true, in
                // any case, suppresses the reinit. The property is read on every trigger.
                final String disabled=JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.remoting_reinit_listener");
                if("true".equalsIgnoreCase(disabled)){
                    log.warn("rebel.xml change detected, but Remote server support reinit disabled .rebel.intellij.remoting_reinit_listener=true");
                    return;
                }
                // The module lock is held while components reinitialize, so register and
                // unregister calls wait until the loop ends.
                synchronized (modules) {
                    for (Module module : modules) {
                        for (File file : data) {
                            // A module is reinitialized only when its own rebel.xml equals a
                            // buffered file under File.equals, which compares abstract paths. A
                            // module without a RemotingComponent is skipped.
                            if (RebelXML.getInstance(module).getFile().equals(file)) {
                                RemotingComponent component = module.getComponent(RemotingComponent.class);
                                if(component!=null) {
                                    log.debug("Remote server support reinitialization "+module.getName()+" - file changed: "+file.getPath());
                                    component.reinit();
                                }
                            }
                        }
                    }
                }
            }
        };
    }
    /**
     * Status of our background initialization.
     *
     * @return true if background initialization was successful.
     */
    public boolean isBackgroundTaskInitializedSuccessfuly() {
        // Stays false while the task is running, after a cancellation or failure, and when
        // listeners are disabled.
        return backgroundTaskInitializedSuccessfuly;
    }

    //==============================================================================
    // isDisposed
    //==============================================================================

    public boolean isDisposed() {
        return disposed.get();
    }

    //==============================================================================
    // isDebugMode
    //==============================================================================

    /**
     * Implementation of {@link FSController#isDebugMode()}
     *
     * @return true for debugging.
     */
    public boolean isDebugMode() {
        // Always reports non-debug mode to the observer.
        return false;
    }

    //==============================================================================
    // isServiceJRebelFile
    //==============================================================================

    private static boolean isServiceJRebelFile(@NotNull File file) {
        // True for names ending in either of the two suffixes below. Files and folders are checked
        // the same way.
        final String fileName = file.getName();
        return fileName.endsWith("___jb_bak___") || fileName.endsWith("___jb_old___");
    }

    //==============================================================================
    // isFolderIgnorable
    //==============================================================================

    @Override
    public boolean isFolderIgnorable(@NotNull FSFolderObserver fsFolderObserver, @NotNull File folderFile) {
        // Folders whose names carry those suffixes are reported to the observer as ignorable.
        return isServiceJRebelFile(folderFile);
    }

    //==============================================================================
    // isFileIgnorable
    //==============================================================================

    @Override
    public boolean isFileIgnorable(@NotNull FSFolderObserver fsFolderObserver, @NotNull File file) {

        // Files are judged by the same suffix rule as folders.
        return isServiceJRebelFile(file);
    }

    //==============================================================================
    // lookup
    //==============================================================================

    /**
     * Implementation of {@link FSController#lookup(Class)}.
     *
     * @param aClass Interesting class
     * @param <T> class type
     * @return non-null only for {@link com.intellij.openapi.project.Project Project} class.
     */
    @Nullable
    public <T> T lookup(@NotNull Class<T> aClass)
    {
        final T result;
        // Answers only for the exact Project class, compared by identity. Any other class,
        // including Object, yields null.
        if ((aClass == Project.class) && (currentProject != null)) {
            result = aClass.cast(currentProject);
        }
        else{
            result = null;
        }

        return result;
    }
}
