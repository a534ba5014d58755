/*
 * Keeps one shared file-system watch per directory path in a static map and turns each native
 * watch event into created, deleted or modified actions for every registered FileHandler. The
 * watch is installed by a cancellable background task that is always started from the Swing event
 * thread, and a helper thread stops that task's thread if the user cancels. Modified events for a
 * rebel.xml file are also buffered, and each registered module whose rebel.xml matches then has
 * its RemotingComponent reinitialized. Before a listener is looked up or built, create asks
 * Linux64Patcher to patch the native library if needed.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.talnolio.javarebel.idea.plugin.logger.Log;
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

public class JNotifyFileListener {

  private static Log log = Log.getInstance("Remoting");

  // created, deleted, modified and renamed events
  private static final int MASK = 15;

  /**
   * Adds a handler at most once per listener, using equals through contains; a duplicate is only
   * logged. This is the same lock addEvent holds while delivering, so the list never changes
   * mid-delivery.
   */
  public void addHandler(FileHandler handler) {
    synchronized (handlers) {
      if (!handlers.contains(handler)) {
        handlers.add(handler);
      }
      else {
        log.debug("Can't add second handler for path " + path + " (this handler is already added for this listener)");
      }
    }
  }

  /**
   * Returns true only if the handler was registered; it waits for any delivery in progress.
   */
  public boolean removeHandler(FileHandler handler) {
    synchronized (handlers) {
      return handlers.remove(handler);
    }
  }

  /**
   * Set once by the static block: when the custom property rebel.intellij.remoting_listeners is
   * "false" in any case, new listeners install no watch and create skips patching.
   */
  private static boolean useListeners = true;

  /**
   * Keyed by the exact path string, so two spellings of one directory get two separate watches.
   */
  private static final Map<String, JNotifyFileListener> jnotifies = new HashMap<String, JNotifyFileListener>();

  static {
    String val = JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.remoting_listeners");
    if ("false".equalsIgnoreCase(val)) {
      useListeners = false;
    }
  }

  /**
   * Returns the listener already registered for path or builds and registers a new one. The lookup
   * and put share one lock, so concurrent callers for the same path get the same instance. The
   * module only matters when a listener is built (task title and project); later callers must use
   * registerModuleForXmlChanges.
   */
  public static JNotifyFileListener create(final String path, final Module module) throws JNotifyException {
    final Linux64Patcher patcher = (Linux64Patcher) ApplicationManager.getApplication().getComponent(Linux64Patcher.class);
    if (patcher != null) {
      if (useListeners && patcher.needsPatching()) {
        log.warn(Thread.currentThread().getName() + " starting Linux64Patching");
        patcher.startPatching();
      }
    } else {
      log.error("patcher == null");
    }

    log.debug("Creating listener for path: " + path);
    synchronized (jnotifies) {
      JNotifyFileListener current = jnotifies.get(path);
      if (current == null) {
        current = new JNotifyFileListener(path, true, module);
        jnotifies.put(path, current);
      }
      else {
        log.debug("Using existing JNotifyFileListener | id: '" + current.getId() + "'");
      }
      return current;
    }
  }

  /**
   * Drops the listener from the registry and removes its native watch by the stored id; a JNotify
   * failure is logged, not thrown. Its handlers and modules are left as they were.
   */
  public static void remove(String path) {
    synchronized (jnotifies) {
      log.debug("Removing JNotifyFileListener | path : '" + path + "'");
      JNotifyFileListener listener = jnotifies.remove(path);
      if (listener != null) {
        log.debug("Removing watch with id: '" + listener.getId() + "'");
        try {
          JNotify.removeWatch(listener.getId());
        }
        catch (JNotifyException e) {
          log.error(e);
        }
      }
    }
  }

  /**
   * Modules whose rebel.xml changes should trigger a remoting reinit; guarded by its own lock.
   */
  private final Collection<Module> modules = new LinkedList<Module>();

  public void registerModuleForXmlChanges(Module module) {
    synchronized (modules) {
      log.debug("registering module for XML changes " + module.getName());
      if (modules.contains(module)) {
        log.debug("module already present: " + module.getName());
      }
      else {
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
   * Used to recognise rebel.xml in a subdirectory of the watched path.
   */
  private static final String fs = System.getProperty("file.separator");

  /**
   * Collects modified rebel.xml files and hands them to refreshRebelXmlTriggerAction, with
   * REBEL_XML_REFRESH_WAIT_TIME as the buffer's wait.
   */
  private TriggerBuffer<File> rebelXmlBuffer = new TriggerBuffer<File>(refreshRebelXmlTriggerAction(), REBEL_XML_REFRESH_WAIT_TIME);

  /**
   * Only schedules the watch, so the constructor returns before it exists and isInitialized stays
   * false until the task ends. Any exception while scheduling is logged and the listener remains
   * without a watch.
   */
  private JNotifyFileListener(String path, boolean watchSubtree, final Module module) {
    this.path = path;
    log.debug("Creating file system listener for " + path + " " + (watchSubtree ? " Watch subtree " : ""));
    if (useListeners) {
      try {
        if (SwingUtilities.isEventDispatchThread()) {
          ProgressManager.getInstance().run(getProcess(path, watchSubtree, module));
        } else {
          progressInEDT(path, watchSubtree, module);
        }
      }
      catch (Exception e) {
        log.error(e);
      }
    }
  }

  private void progressInEDT(final String path, final boolean watchSubtree, final Module module) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ProgressManager.getInstance().run(getProcess(path, watchSubtree, module));
      }
    });
  }

  private Task getProcess(final String path, final boolean watchSubtree, final Module module) {
    // The true flag lets the user cancel the task from the progress UI.
    return new Task.Backgroundable(module.getProject(), module.getName() + " Remoting initialization", true) {
      public void run(@NotNull final ProgressIndicator progressIndicator) {
        // The killer thread needs this reference to stop the task thread on cancel.
        final Thread progress = Thread.currentThread();
        Thread killer = new Thread(getKillerTarget(progressIndicator, progress));
        killer.setDaemon(true);
        killer.start();

        try {
          log.debug("Initializing JNotify for " + path + " (" + watchSubtree + ")");
          addWatch(path, watchSubtree);
          // Set only after addWatch returns; after a JNotifyException or a cancel it stays false.
          initialized = true;
          log.debug("Done initializing JNotify for " + path + " | id: '" + id + "'");
        }
        catch (JNotifyException e) {
          log.error(e);
        }
        catch(ThreadDeath e){
          log.warn("Remoting initialization canceled for " + module.getName());
          log.warn("killing thread: " + progress.getName());
          log.warn(e);
        }
      }

      // Stops the initialization thread once the user cancels the task
      private Runnable getKillerTarget(final ProgressIndicator progressIndicator, final Thread progress) {
        return new Runnable() {
          public void run() {
            // Polls once a second; the loop also ends when the task finishes normally, so the
            // daemon thread exits either way.
            while (!progressIndicator.isCanceled() && progressIndicator.isRunning()) {
              try {
                TimeUnit.SECONDS.sleep(1);
              }
              catch (InterruptedException e) {
              }
            }

            if (progressIndicator.isCanceled()) {
              //noinspection deprecation
              progress.stop();
            }
          }
        };
      }
    };
  }

  private static final int REBEL_XML_REFRESH_WAIT_TIME = 1000;
  private static final Executor executors = Executors.newFixedThreadPool(3);

  private final LinkedList<FileHandler> handlers = new LinkedList<FileHandler>();
  /**
   * The JNotify watch id, set from the task thread by addWatch and read by getId and remove.
   */
  private int id;
  private String path;
  /**
   * Volatile because the task thread writes it and other threads read it through isInitialized.
   */
  private volatile boolean initialized;

  private void addWatch(String path, boolean watchSubtree) throws JNotifyException {
    id = JNotify.addWatch(path, MASK, watchSubtree, new JNotifyListener() {
      // A rename reaches handlers as two actions in order: a delete of the old name, then an add
      // of the new name.
      public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
        addEvent(rootPath, oldName, OpType.fileDeleted);
        addEvent(rootPath, newName, OpType.fileAdded);
      }

      public void fileModified(int wd, String rootPath, String name) {
        addEvent(rootPath, name, OpType.fileModified);
      }

      public void fileDeleted(int wd, String rootPath, String name) {
        addEvent(rootPath, name, OpType.fileDeleted);
      }

      public void fileCreated(int wd, String rootPath, String name) {
        addEvent(rootPath, name, OpType.fileAdded);
      }

      // name is relative to rootPath and can include subdirectories when the subtree is watched.
      public void addEvent(String rootPath, String name, final OpType type) {
        try {
          // skip the IDE's temporary safe-write files
          if (name.endsWith("___jb_bak___") || name.endsWith("___jb_old___")) {
            return;
          }

          final File file = new File(new File(rootPath), name);

          // With "/" as separator, rootPath "/p" and name "web/WEB-INF/classes/rebel.xml" matches
          // the first test and is buffered; "myrebel.xml" matches neither. Created or deleted
          // rebel.xml files are not buffered.
          if (type.equals(OpType.fileModified) && (name.endsWith(fs + "rebel.xml") || name.equals("rebel.xml"))) {
            rebelXmlBuffer.scheduleTrigger(file);
          }
          // Each handler gets a one-element collection per event, all under the handlers lock.
          synchronized (handlers) {
            for (FileHandler handler : handlers) {
              handler.provide(Collections.singleton(new ActionPair(file, type)));
            }
          }

          // getCanonicalPath can throw IOException; every exception is caught and logged so one
          // bad event does not end the callback.
          log.debug(type + " " + file.getCanonicalPath());
        }
        catch (Exception e) {
          log.error(e);
        }
      }
    });
  }

  /**
   * Run by the buffer with the rebel.xml files collected during the wait.
   */
  private TriggerAction<File> refreshRebelXmlTriggerAction() {
    return new TriggerAction<File>() {
      public void onTrigger(Collection<File> data) {
        if (modules.isEmpty()) {
          return;
        }

        // Read on every trigger, so changing the property takes effect without a restart; "true"
        // here turns reinit off.
        String disabled = JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.remoting_reinit_listener");
        if ("true".equalsIgnoreCase(disabled)) {
          log.warn("rebel.xml change detected, but remoting reinit disabled .rebel.intellij.remoting_reinit_listener=true");
          return;
        }

        synchronized (modules) {
          for (Module module : modules) {
            for (File file : data) {
              // File.equals compares path names, so the same file reached through a different path
              // does not match. A module is reinitialized once for each matching entry in data.
              if (RebelXML.getInstance(module).getFile().equals(file)) {
                RemotingComponent component = module.getComponent(RemotingComponent.class);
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

  /**
   * Holds the watch id once initialization has succeeded.
   */
  public int getId() {
    return id;
  }

  public boolean isInitialized() {
    return initialized;
  }
}
