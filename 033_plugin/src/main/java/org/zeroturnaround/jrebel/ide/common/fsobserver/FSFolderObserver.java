package org.zeroturnaround.jrebel.ide.common.fsobserver;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.jrebel.ide.common.utils.lookup.Lookup;

/**
 * Watches folders for changed files and tells its listeners. Implementations watch the folders in
 * their own way and report each change that is not ignored through {@link #fireListeners}.
 */
public abstract class FSFolderObserver {

  protected final FSController controller;
  protected final File[] observedFolders;
  protected final boolean recursive;
  private final List<FSEventListener> listeners = new CopyOnWriteArrayList<FSEventListener>();

  protected FSFolderObserver(FSController controller, File[] folders, boolean recursive) {
    this.controller = controller;
    this.observedFolders = folders.clone();
    this.recursive = recursive;
  }

  /**
   * Makes an observer of the first of the given classes that can be loaded and built; each class
   * needs a constructor (FSController, File[], boolean).
   *
   * @throws IllegalStateException when none of the classes can be used
   */
  public static FSFolderObserver makeForFirstFoundClass(FSController controller, File[] folders, boolean recursive, String[] classNames) {
    Throwable lastError = null;
    for (String className : classNames) {
      try {
        Class<? extends FSFolderObserver> klass = Class.forName(className).asSubclass(FSFolderObserver.class);
        Constructor<? extends FSFolderObserver> constructor = klass.getConstructor(FSController.class, File[].class, boolean.class);
        return constructor.newInstance(controller, folders, recursive);
      } catch (Throwable e) {
        lastError = e;
      }
    }
    throw new IllegalStateException("No file system observer could be made from " + java.util.Arrays.toString(classNames), lastError);
  }

  public void addFSEventListener(FSEventListener listener) {
    listeners.add(listener);
  }

  public void removeFSEventListener(FSEventListener listener) {
    listeners.remove(listener);
  }

  protected void fireListeners(File file, FSEvent event) {
    for (FSEventListener listener : listeners) {
      listener.onFSEvent(this, file, event);
    }
  }

  /** Called before the IDE compiles; the lookup holds the compilation's objects. */
  public void beforeCompilation(Lookup lookup) {
  }

  /** Called after the IDE compiled; the lookup holds the compilation's objects. */
  public void afterCompilation(Lookup lookup) {
  }

  /** Stops watching; the observer tells nobody after this. */
  public void dispose() {
    try {
      processDispose();
    } finally {
      listeners.clear();
    }
  }

  /** Releases what the implementation holds to watch the folders. */
  protected void processDispose() {
  }
}
