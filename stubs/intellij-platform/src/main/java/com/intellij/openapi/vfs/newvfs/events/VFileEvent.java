// Compile-only stand-in for the IntelliJ platform class com.intellij.openapi.vfs.newvfs.events.VFileEvent in its newer form
// (getFile()) that replaces the openapi 7.0.3 one; the IDE provides the real one. Members as in 7.0.3.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileSystem;

public abstract class VFileEvent {

  private final Object myRequestor;
  private final boolean myIsFromRefresh;

  public VFileEvent(Object requestor, boolean isFromRefresh) {
    myRequestor = requestor;
    myIsFromRefresh = isFromRefresh;
  }

  public boolean isFromRefresh() {
    return myIsFromRefresh;
  }

  public Object getRequestor() {
    return myRequestor;
  }

  public abstract String getPath();

  /** The file the event is about, or null when there is none (yet). */
  public abstract VirtualFile getFile();

  public abstract VirtualFileSystem getFileSystem();

  public abstract boolean isValid();

  public abstract int hashCode();

  public abstract boolean equals(Object o);
}
