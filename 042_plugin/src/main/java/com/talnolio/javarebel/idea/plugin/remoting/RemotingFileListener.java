/*
 * Turns virtual file system change batches into a list of file and operation pairs and hands that
 * list to registered RemotingFileAction listeners. before() clears the shared list and records
 * deletions, and after() appends content changes and creations before notifying listeners. Change
 * events arrive only after initComponent subscribes to the VFS_CHANGES topic, and disposeComponent
 * ends them by disconnecting.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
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

public class RemotingFileListener implements ApplicationComponent, BulkFileListener {

  private final MessageBusConnection connection;
  private LinkedList<RemotingFileAction> listeners = new LinkedList<RemotingFileAction>();
  /**
   * Every listener receives this same list object, and the next before() call clears it.
   */
  private LinkedList<ActionPair> actions = new LinkedList<ActionPair>();

  public RemotingFileListener() {
    connection = ApplicationManager.getApplication().getMessageBus().connect();
  }

  public synchronized void before(@NotNull List<? extends VFileEvent> vFileEvents) {
    actions.clear();
    for (VFileEvent e : vFileEvents) {
      // Deletions are recorded before the change is applied; events with no file are skipped.
      if (e instanceof VFileDeleteEvent && e.getFile() != null) {
        actions.add(new ActionPair(e.getFile(), OpType.fileDeleted));
      }
    }
  }

  public void addListener(RemotingFileAction listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  public boolean removeListener(RemotingFileAction listener) {
    synchronized (listeners) {
      return listeners.remove(listener);
    }
  }

  public synchronized void after(@NotNull List<? extends VFileEvent> vFileEvents) {
    for (VFileEvent e : vFileEvents) {
      if (e instanceof VFileContentChangeEvent) {
        actions.add(new ActionPair(e.getFile(), OpType.fileModified));
      }
      if (e instanceof VFileCreateEvent) {
        actions.add(new ActionPair(e.getFile(), OpType.fileAdded));
      }
    }
    // The listener lock is taken inside the instance lock, while addListener and removeListener
    // take only the listener lock.
    synchronized (listeners) {
      for (RemotingFileAction listener : listeners) {
        listener.provide(actions);
      }
    }
  }

  public void initComponent() {
    // Passing this instance makes the platform call before and after for each change batch.
    connection.subscribe(VirtualFileManager.VFS_CHANGES, this);
  }

  public void disposeComponent() {
    connection.disconnect();
  }

  @NotNull
  public String getComponentName() {
    return "RemotingListener";
  }

}
