/*
 * Shares one recursive JNotify watch per path and forwards each file event to the FileHandlers
 * registered on it. create returns the listener cached in the static map for a path or builds a
 * new one, which registers the watch. remove drops the map entry and removes the watch by its id.
 * Each event is wrapped in an ActionPair and passed to every handler while the handler list is
 * locked.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyException;
import net.contentobjects.jnotify.JNotifyListener;

/**
 * This class wraps JNotify listener
 * and passes its notifications to all
 * registered handlers.
 */
public class JNotifyFileListener {
  private static final int MASK = JNotify.FILE_CREATED | JNotify.FILE_DELETED | JNotify.FILE_MODIFIED | JNotify.FILE_RENAMED;
  private static final Map<String, JNotifyFileListener> access = new HashMap<String, JNotifyFileListener>();
  private static final String fs = System.getProperty("file.separator");

  private final Collection<Module> modules = new LinkedList<Module>();
  private final LinkedList<FileHandler> handlers = new LinkedList<FileHandler>();
  private int id;
  private String path;

  public void addHandler(FileHandler handler) {
    // A handler that is already present is not added again, so each handler receives each event
    // once.
    if (!handlers.contains(handler)) {
      synchronized (handlers) {
        handlers.add(handler);
      }
    } else {
      RebelLog.debug("Can't add second handler for path " + path + " (this handler is already added for this listener)");
    }
  }

  public boolean removeHandler(FileHandler handler) {
    synchronized (handlers) {
      return handlers.remove(handler);
    }
  }

  /**
   * Callers asking for the same path string get the same instance, so their handlers share one
   * watch. The lock keeps two threads from creating two watches for the same path.
   */
  public static JNotifyFileListener create(String path) throws JNotifyException {
    synchronized (access) {
      JNotifyFileListener listener = access.get(path);
      if (listener == null) {
        listener = new JNotifyFileListener(path, true);
        access.put(path, listener);
      }
      return listener;
    }
  }

  public static void remove(JNotifyFileListener listener) {
    access.remove(listener.path);
    try {
      JNotify.removeWatch(listener.getId());
    } catch (JNotifyException e) {
      RebelLog.error(e);
    }
  }

  private JNotifyFileListener(final String path, final boolean watchSubtree) throws JNotifyException {
    this.path = path;
    RebelLog.debug("Creating file system listener for " + path + " " +
      (watchSubtree ? " Watch subtree " : ""));

    id = JNotify.addWatch(path, MASK, watchSubtree, new JNotifyListener() {

      // A rename is reported as a delete of the old name followed by an add of the new name.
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

      public void addEvent(String rootPath, String name, OpType type) {
        try {
          // Files whose names end with either of these two suffixes are ignored and never reach
          // any handler.
          if (name.endsWith("___jb_bak___") || name.endsWith("___jb_old___")) return;
          File file = new File(new File(rootPath), name);
          synchronized (handlers) {
            for (FileHandler handler : handlers) {
              // Each handler gets its own one-element collection, and the debug line is written
              // only after all handlers have accepted the event. An exception from any handler
              // skips the remaining handlers and is logged instead.
              handler.provide(Collections.singleton(new ActionPair(file, type)));
            }
          }
          RebelLog.debug(type + " " + file.getCanonicalPath());

        } catch (Exception e) {
          RebelLog.error(e);
        }
      }
    });
  }

  public int getId() {
    return id;
  }
}
