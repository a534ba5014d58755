/*
 * Watches a module's folders for file-system changes and passes each event to a FileHandler,
 * setting up the watch inside a cancellable IntelliJ background task. The constructor starts that
 * task from the event dispatch thread. The task runs addWatch, which creates the observer and
 * registers a listener that routes every event into enforceFileEvent. A modified rebel.xml
 * belonging to the module also triggers an asynchronous remoting reinitialization before the event
 * is forwarded. dispose works only once: it disposes the observer and drops the handler, after
 * which events are ignored.
 */
package com.talnolio.javarebel.idea.plugin.remoting.fs;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.talnolio.javarebel.idea.plugin.remoting.engine.FileHandler;
import com.talnolio.javarebel.idea.plugin.remoting.engine.RemotingComponent;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.fsobserver.ActionPair;
import com.talnolio.jrebel.remoting.fsobserver.FSController;
import com.talnolio.jrebel.remoting.fsobserver.FSEventListener;
import com.talnolio.jrebel.remoting.fsobserver.FSFolderObserver;
import com.talnolio.jrebel.remoting.fsobserver.impl.intellij.IntellijFSObserver;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

@SuppressWarnings({"ComponentNotRegistered"})
public class FileEventProcessor extends FSController {

    private static final Log log = Log.getInstance(FileEventProcessor.class);
    // Used to recognise names that end with a separator followed by rebel.xml.
    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    private final Configuration conf;

    private FileHandler fileHandler;
    // Volatile because the background task writes it while dispose may read it from another
    // thread.
    private volatile FSFolderObserver folderObserver;
    // Becomes true only after addWatch returns normally, so it stays false if initialization is
    // canceled or fails.
    private volatile boolean backgroundTaskInitialized;
    private final Module module;
    // Makes dispose run its body at most once even under concurrent calls, and tells
    // enforceFileEvent to drop events after disposal.
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    public void dispose() {

        if (disposed.compareAndSet(false, true)) {
            try {
                log.debug("Dispose processor : '" + conf + "'");
                // Null when dispose runs before the background task has created the observer, or
                // when creation failed.
                if (folderObserver != null) {

                    log.debug("Disposing folder observer " + folderObserver);
                    folderObserver.dispose();
                } else {
                    log.warn("Detected null folder observer for " + conf);
                }
            } finally {
                // Done in finally so the handler is released even if disposing the observer
                // throws.
                fileHandler = null;
            }
        }
    }

    FileEventProcessor(@NotNull final Module module,
                       @NotNull final Configuration conf,
                       @NotNull final FileHandler fileHandler) {
        this.module = module;
        this.conf = conf;
        this.fileHandler = fileHandler;
        log.debug("Creating file system listener for " + conf);
        try {
            // In both branches the task is started from the event dispatch thread; from any other
            // thread the start is posted with invokeLater.
            if (SwingUtilities.isEventDispatchThread()) {
                ProgressManager.getInstance().run(getProcess(conf, module));
            } else {
                progressInEDT(conf, module);
            }
        } catch (final Exception e) {
            log.error(e);
        }
    }

    private void progressInEDT(final Configuration conf, final Module module) {
        SwingUtilities.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        ProgressManager.getInstance().run(getProcess(conf, module));
                    }
                }
        );
    }

    private Task getProcess(final Configuration conf, final Module module) {
        // The final true marks the task as cancellable, which lets the user cancel it from the
        // progress UI.
        return new Task.Backgroundable(module.getProject(), module.getName() + " remote server support initialization", true) {
            @Override
            public void run(@NotNull final ProgressIndicator progressIndicator) {
                final Thread progress = Thread.currentThread();
                // Helper thread that watches for cancellation while this thread blocks in
                // addWatch.
                final Thread killer = new Thread(getKillerTarget(progressIndicator, progress));
                // Daemon, so a leftover watcher never keeps the JVM alive.
                killer.setDaemon(true);
                killer.start();
                try {
                    log.debug("Initializing folder observation for " + conf);
                    addWatch(conf);
                    backgroundTaskInitialized = true;
                    log.debug("Done initializing file observer for " + conf);
                } catch (final ThreadDeath e) {
                    log.warn("Remote server support initialization canceled for " + module.getName());
                    log.warn("killing thread: " + progress.getName());
                    log.warn(e);
                } catch (final NoClassDefFoundError e) {
                    log.error("Failed to initialize FSNotify");
                    log.error(e);
                } catch (final Throwable e) {
                    log.error("Exception during setting up FSNotify");
                    log.error(e);
                }
            }

            // Watches the indicator and stops the initializing thread once the task is canceled.
            private Runnable getKillerTarget(final ProgressIndicator progressIndicator, final Thread progress) {
                return new Runnable() {
                    @Override
                    public void run() {
                        // Polls once a second and leaves the loop when the task is canceled or the
                        // indicator stops running, so a cancel is acted on within about a second.
                        while (!progressIndicator.isCanceled() && progressIndicator.isRunning()) {
                            try {
                                TimeUnit.SECONDS.sleep(1);
                            } catch (InterruptedException ignore) {
                            }
                        }
                        // A task that finished normally is left alone; only a canceled one has its
                        // thread stopped.
                        if (progressIndicator.isCanceled()) {
                            //noinspection deprecation
                            progress.stop();
                        }
                    }
                };
            }
        };
    }

    // Events arriving after dispose are dropped, and any exception is logged rather than thrown
    // back to the observer.
    void enforceFileEvent(ActionPair actionPair) {
        if (!disposed.get()) {
            try {
                final String name = actionPair.getFile().getName();
                // For example, a modify event on /app/rebel.xml gives the name rebel.xml, which
                // matches; a create or delete event on it does not.
                if (actionPair.getOpType().equals(OpType.fileModified) && (name.endsWith(FILE_SEPARATOR + "rebel.xml") || name.equals("rebel.xml"))) {
                    log.debug("Found rebel.xml changes in:" + actionPair.getFile().getAbsolutePath());
                    // Only the module's own rebel.xml causes reinitialization; any other rebel.xml
                    // is just forwarded like a normal file.
                    if (RebelXML.getInstance(module).getFile().equals(actionPair.getFile())) {
                        log.debug("Remote server support reinitialization " + module.getName() + " - rebel.xml file changed: " + actionPair.getFile().getPath());
                        ((RemotingComponent) module.getComponent(RemotingComponent.class)).reinitAsync();
                    }
                }
                // Reached for every event, including a rebel.xml change that triggered
                // reinitialization.
                fileHandler.provide(actionPair);
                log.debug(actionPair.getOpType() + " " + actionPair.getFile().getCanonicalPath());
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

    private void addWatch(@NotNull final Configuration configuration) {
        // Passes this processor in as the FSController together with the configuration.
        folderObserver = new IntellijFSObserver(this, configuration);
        folderObserver.addFSEventListener(new FSEventListener() {

            @Override
            public void onFSEvent(@NotNull final FSFolderObserver fsFolderObserver, @NotNull final ActionPair actionPair) {
                enforceFileEvent(actionPair);
            }
        });
    }

    public boolean isBackgroundTaskInitialized() {
        return backgroundTaskInitialized;
    }

    // Names ending in either of these two suffixes count as service files.
    private static boolean isServiceJRebelFile(@NotNull final File file) {
        final String fileName = file.getName();
        return fileName.endsWith("___jb_bak___") || fileName.endsWith("___jb_old___");
    }

    @Override
    public boolean isFileIgnorable(@NotNull final File file) {
        // Extends the base class rules, so a file ignored by either test is ignored.
        return super.isFileIgnorable(file) || isServiceJRebelFile(file);
    }
}
