package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.util.messages.MessageBusConnection;
import com.talnolio.jrebel.remoting.net.OpType;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Class that listens to virtual file system changes and collects information to report to remote agents.
 */
public class RemotingFileListener implements ApplicationComponent, BulkFileListener {

  private final MessageBusConnection connection;
  private LinkedList<RemotingFileAction> listeners = new LinkedList<RemotingFileAction>();
  private LinkedList<ActionPair> actions = new LinkedList<ActionPair>();

  @NotNull
  @Override
  public String getComponentName() {
    return "RemotingListener";
  }

  /**
   * Create new remoting file listener instance.
   */
  public RemotingFileListener() {
    // The connection is opened here but subscribed only in initComponent, and it is disconnected
    // in disposeComponent.
    this.connection = ApplicationManager.getApplication().getMessageBus().connect();
  }

  /**
   * Add listener that will be notified of virtual file system changes and their processing.
   * 
   * @param listener
   *          remoting file action will be notified.
   */
  public void addListener(RemotingFileAction listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  /**
   * Remove previously added listener.
   * 
   * @param listener
   *          to remove.
   * @return true if listener was found.
   */
  public boolean removeListener(RemotingFileAction listener) {
    synchronized (listeners) {
      return listeners.remove(listener);
    }
  }

  /**
   * {@inheritDoc}
   */
  synchronized public void before(@NotNull List<? extends VFileEvent> vFileEvents) {
    // look for removed files in a project
    actions.clear();
    // Deletions are recorded before the change is applied, while the event still refers to the
    // file. The list is also cleared here, so each batch starts empty.
    for (VFileEvent e : vFileEvents) {
      if (e instanceof VFileDeleteEvent)
        if (e.getFile() != null)
          actions.add(new ActionPair(e.getFile(), OpType.fileDeleted));
    }
  }

  /**
   * {@inheritDoc}
   */
  synchronized public void after(@NotNull List<? extends VFileEvent> vFileEvents) {
    // notify listeners of changed or added files
    for (VFileEvent e : vFileEvents) {
      VirtualFile file = e.getFile();
      if (e instanceof VFileContentChangeEvent)
        if (file != null)
          actions.add(new ActionPair(file, OpType.fileModified));
      // A created directory is walked recursively, so every file in it is reported as added. Empty
      // directories and null files add nothing.
      if (e instanceof VFileCreateEvent)
        scanDirectoryAndAdd(file);
    }
    // Listeners get the list holding this batch's deletions plus changes. It is cleared only by
    // the next before call. The separate lock lets addListener and removeListener run from other
    // threads without disturbing this iteration.
    synchronized (listeners) {
      for (RemotingFileAction listener : listeners) {
        listener.provide(actions);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public void initComponent() {
    connection.subscribe(VirtualFileManager.VFS_CHANGES, this);
  }

  /**
   * {@inheritDoc}
   */
  public void disposeComponent() {
    connection.disconnect();
  }
  
  private void scanDirectoryAndAdd(VirtualFile file) {
    if (file == null)
      return;
    if (file.isDirectory()) {
      VirtualFile[] files = file.getChildren();
      for (VirtualFile f : files) {
        scanDirectoryAndAdd(f);
      }
    } else {
      actions.add(new ActionPair(file, OpType.fileAdded));
    }
  }
  
}
