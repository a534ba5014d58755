package com.talnolio.jrebel.remoting.listener;

import com.talnolio.jrebel.remoting.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the synchronizations report their success, for whoever follows them.
 */
public class SyncOperationCompletion {

  private static final SyncOperationCompletion instance = new SyncOperationCompletion();

  private final List<SyncOperationSuccessListener> listeners = new CopyOnWriteArrayList<SyncOperationSuccessListener>();

  public static SyncOperationCompletion getInstance() {
    return instance;
  }

  public void addListener(SyncOperationSuccessListener listener) {
    listeners.add(listener);
  }

  public void removeListener(SyncOperationSuccessListener listener) {
    listeners.remove(listener);
  }

  public void succeeded(Project project) {
    for (SyncOperationSuccessListener listener : listeners) {
      listener.onSuccess(project);
    }
  }
}
