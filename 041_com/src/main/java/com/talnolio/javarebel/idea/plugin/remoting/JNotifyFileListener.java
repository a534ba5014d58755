/*
 * Watches a directory tree with JNotify and forwards each file event, as an ActionPair, to every
 * registered FileHandler. The static create method keeps one listener per path in a shared
 * registry, and the static remove method drops that listener and its native watch. Before any
 * listener is created, create asks Linux64Patcher to swap in the 64-bit native library if needed.
 * Each constructor starts a cancellable background task that adds the watch. Modifications to
 * rebel.xml are also fed to a buffer whose trigger reinitializes the RemotingComponent of each
 * registered module whose rebel.xml changed.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * This class is a wrapper for {@link net.contentobjects.jnotify.JNotify}
 * it exposes simplified interface to {@link FileHandler}'s
 */
@SuppressWarnings("unchecked")
public class JNotifyFileListener {

  private static Log log = LoggerManager.getInstance().getLogger("Remoting");

  /**
   * Reports creations, deletions, modifications and renames. A rename is turned into a delete
   * followed by an add.
   */
  private static final int MASK =
          JNotify.FILE_CREATED
                  | JNotify.FILE_DELETED
                  | JNotify.FILE_MODIFIED
                  | JNotify.FILE_RENAMED;

  /**
   * Cleared at class load when the custom property rebel.intellij.remoting_listeners is "false" in
   * any case. After that, constructors add no watch and create skips patching.
   */
  private static boolean useListeners = true;

  /**
   * Path-keyed registry guarded by its own monitor. Only create inserts, and it reuses any
   * existing entry, so each path has at most one listener at a time.
   */
  private static final Map<String, JNotifyFileListener> jnotifies = new HashMap<String, JNotifyFileListener>();

  /**
   * Used to recognise rebel.xml inside nested relative names reported for subtree watches.
   */
  private static final String fileSeparator = System.getProperty("file.separator");

  private static final Executor executors = Executors.newFixedThreadPool(3);

  /**
   * Modules whose rebel.xml changes trigger reinitialization, guarded by its own monitor.
   */
  private final Collection<Module> modules = new LinkedList<Module>();
  /**
   * Modified rebel.xml files are passed to this buffer, which hands collected files to the trigger
   * action built by refreshRebelXmlTriggerAction.
   */
  private TriggerBuffer<File> rebelXmlBuffer = new TriggerBuffer<File>(refreshRebelXmlTriggerAction(), 1000);

  static {
    String val = JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.remoting_listeners");
    if ("false".equalsIgnoreCase(val)) {
      useListeners = false;
    }
  }

  /**
   * Guarded by its own monitor. Events are delivered while holding it, so adding or removing a
   * handler waits for any delivery in progress.
   */
  private final LinkedList<FileHandler> handlers = new LinkedList<FileHandler>();
  /**
   * Native watch id, assigned only when addWatch returns. Until then it keeps its default value of
   * 0.
   */
  private int id;
  private String path;
  /**
   * Volatile because it is written on the background task thread and read from other threads.
   */
  private volatile boolean initialized;

  /**
   * Duplicates are detected with equals, are not added a second time, and are only logged.
   */
  public void addHandler(FileHandler handler) {
    synchronized (handlers) {
      if (!handlers.contains(handler)) {
        handlers.add(handler);
      } else {
        log.debug("Can't add second handler for path " + path + " (this handler is already added for this listener)");
      }
    }
  }

  /**
   * Returns whether the handler was present.
   */
  public boolean removeHandler(FileHandler handler) {
    boolean remove;
    synchronized (handlers) {
      remove = handlers.remove(handler);
    }
    return remove;
  }

  public static JNotifyFileListener create(String path, Module module) throws JNotifyException {
    // Runs any needed library patching before a new watch can be added. A missing component is
    // only logged, and listener creation continues.
    Linux64Patcher patcher = ((Linux64Patcher) ApplicationManager.getApplication().getComponent(Linux64Patcher.class));
    if (patcher != null) {
      if (useListeners && patcher.needsPatching()) {
        log.warn(Thread.currentThread().getName() + " starting Linux64Patching");
        patcher.startPatching();
      }
    } else {
      log.error("patcher == null");
    }

    log.debug("Creating listener for path: " + path);
    // Lookup and insert happen under one lock, so concurrent callers with the same path get the
    // same instance. The module argument is used only when a new listener is built; it is not
    // registered for XML changes here.
    synchronized (jnotifies) {
      JNotifyFileListener listener = jnotifies.get(path);
      if (listener == null) {
        listener = new JNotifyFileListener(path, true, module);
        jnotifies.put(path, listener);
      } else {
        log.debug("Using existing JNotifyFileListener | id: '" + listener.getId() + "'");
      }
      return listener;
    }
  }

  /**
   * Drops the registry entry and removes its native watch. An unknown path does nothing. A
   * removeWatch failure is logged after the entry has already been removed.
   */
  public static void remove(String path) {
    synchronized (jnotifies) {
      log.debug("Removing JNotifyFileListener | path : '" + path + "'");
      JNotifyFileListener listener = jnotifies.remove(path);
      if (listener != null) {
        log.debug("Removing watch with id: '" + listener.getId() + "'");
        try {
          JNotify.removeWatch(listener.getId());
        } catch (JNotifyException e) {
          log.error(e);
        }
      }
    }
  }

  public void registerModuleForXmlChanges(Module module) {
    synchronized (modules) {
      log.debug("registering module for XML changes " + module.getName());
      // Each module is registered at most once; repeat calls only log.
      if (modules.contains(module)) {
        log.debug("module already present: " + module.getName());
        return;
      } else {
        modules.add(module);
      }
    }
  }

  public void unregisterModuleForXmlChanges(Module module) {
    log.debug("unregistering module from XML changes " + module.getName());
    synchronized (modules) {
      modules.remove(module);
    }
  }

  /**
   * On the event dispatch thread the task is started directly; otherwise it is posted there first.
   * Exceptions are logged, so the listener is still returned and registered, with initialized left
   * false.
   */
  @SuppressWarnings("static-access")
  private JNotifyFileListener(String path, boolean watchSubtree, final Module module) {
    this.path = path;

    log.debug("Creating file system listener for " + path + " " + (watchSubtree ? " Watch subtree " : ""));

    if (useListeners) {
      try {
        if (SwingUtilities.isEventDispatchThread()) {
          progressInBgThread(path, watchSubtree, module);
        } else {
          progressInEDT(path, watchSubtree, module);
        }
      } catch (Exception e) {
        log.error(e);
      }
    }
  }

  /**
   * Hops onto the event dispatch thread before starting the task, matching the branch taken when
   * the constructor is already on that thread.
   */
  private void progressInEDT(final String path, final boolean watchSubtree, final Module module) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        progressInBgThread(path, watchSubtree, module);
      }
    });
  }

  private void progressInBgThread(String path, boolean watchSubtree, final Module module) {
    ProgressManager.getInstance().run(getProcess(path, watchSubtree, module));
  }

  private Task getProcess(final String path, final boolean watchSubtree, final Module module) {
    // The task is cancellable. Cancelling it is handled by the killer thread below, not by checks
    // inside addWatch.
    return new Task.Backgroundable(module.getProject(), module.getName() + " Remoting initialization", true) {

      public void run(@NotNull ProgressIndicator progressIndicator) {
        //waiting for (progressIndicator.isCanceled() == true) and then kill progress
        final Thread progress = Thread.currentThread();
        // A daemon thread watches the indicator so that a cancel can interrupt a blocked addWatch
        // call.
        Thread killer = new Thread(getKillerTarget(progressIndicator, progress));
        killer.setDaemon(true);
        killer.start();

        try {
          log.debug("Initializing JNotify for " + path + " (" + watchSubtree + ")");
          addWatch(path, watchSubtree);
          // Set only after addWatch returns, so isInitialized reports a watch that is actually
          // registered.
          initialized = true;
          log.debug("Done initializing JNotify for " + path + " | id: '" + id + "'");
        } catch (JNotifyException e) {
          log.error(e);
        } catch (ThreadDeath e) {
          log.warn("Remoting initialization canceled for " + module.getName());
          log.warn("killing thread: " + progress.getName());
          log.warn(e);
        }
      }

      private Runnable getKillerTarget(final ProgressIndicator progressIndicator, final Thread progress) {
        return new Runnable() {
          public void run() {
            // Polls once a second. The loop exits when the user cancels or when the task stops
            // running. Only a cancel stops the worker.
            while (!progressIndicator.isCanceled() && progressIndicator.isRunning()) {
              try {
                TimeUnit.SECONDS.sleep(1);
              } catch (InterruptedException ignore) {
              }
            }
            if (progressIndicator.isCanceled()) {
              progress.stop();
            }
          }
        };
      }
    };
  }

  private void addWatch(String path, boolean watchSubtree) throws JNotifyException {
    this.id = JNotify.addWatch(path, MASK, watchSubtree,
            new JNotifyListener() {
              // Both halves use the same root: the old name is reported as deleted, then the new
              // name as added.
              public void fileRenamed(int id, String rootPath, String oldName, String newName) {
                addEvent(rootPath, oldName, OpType.fileDeleted);
                addEvent(rootPath, newName, OpType.fileAdded);

              }

              public void fileModified(int id, String rootPath, String name) {
                addEvent(rootPath, name, OpType.fileModified);
              }

              public void fileDeleted(int id, String rootPath, String name) {
                addEvent(rootPath, name, OpType.fileDeleted);
              }

              public void fileCreated(int id, String rootPath, String name) {
                addEvent(rootPath, name, OpType.fileAdded);
              }

              public void addEvent(String rootPath, String name, OpType type) {
                try {
                  // Filter out JB backups
                  if (name.endsWith("___jb_bak___") || name.endsWith("___jb_old___")) {
                    return;
                  }

                  // The name is relative to the watched root and may include subdirectories when
                  // the subtree is watched.
                  File file = new File(new File(rootPath), name);

                  // Matches only a modified file named exactly rebel.xml, at the root or in any
                  // subdirectory. On Unix, "web/rebel.xml" matches but "myrebel.xml" does not.
                  if (type.equals(OpType.fileModified) && (name.endsWith(fileSeparator + "rebel.xml") || name.equals("rebel.xml"))) {
                    rebelXmlBuffer.scheduleTrigger(file);
                  }

                  synchronized (handlers) {
                    for (FileHandler handler : handlers) {
                      // Each handler receives a one-element collection per event, not a batch.
                      handler.provide(Collections.<ActionPair>singleton(new ActionPair(file, type)));
                    }
                  }
                  log.debug(type + " " + file.getCanonicalPath());
                } catch (Exception e) {
                  log.error(e);
                }
              }
            });
  }

  private static final int REBEL_XML_REFRESH_WAIT_TIME = 1 * 1000;

  /**
   * Returns early when no modules are registered, or when the custom property
   * rebel.intellij.remoting_reinit_listener is "true". Otherwise it compares each module's
   * rebel.xml path with each changed file using File.equals and calls reinit on the module's
   * RemotingComponent for every match. Because File.equals compares paths, a different spelling of
   * the same path does not match.
   */
  private TriggerAction<File> refreshRebelXmlTriggerAction() {
    return new TriggerAction<File>() {
      public void onTrigger(Collection<File> data) {
        if (modules.isEmpty()) {
          return;
        }
        String disabled = JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.remoting_reinit_listener");
        if ("true".equalsIgnoreCase(disabled)) {
          log.warn("rebel.xml change detected, but remoting reinit disabled .rebel.intellij.remoting_reinit_listener=true");
          return;
        }

        synchronized (modules) {
          for (Module module : modules) {
            for (File file : data) {
              if (RebelXML.getInstance(module).getFile().equals(file)) {
                RemotingComponent component = (RemotingComponent) module.getComponent(RemotingComponent.class);
                if (component != null) {
                  log.debug("Remoting reinitialization " + module.getName() + " - file changed: " + file.getPath());
                  component.reinit();
                }
              }
            }
          }
        }
      }
    };
  }

  public int getId() {
    return id;
  }

  public boolean isInitialized() {
    return initialized;
  }
}
