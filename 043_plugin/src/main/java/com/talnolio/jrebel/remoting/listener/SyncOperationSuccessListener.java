package com.talnolio.jrebel.remoting.listener;

import com.talnolio.jrebel.remoting.Project;

/**
 * Told when a synchronization of a project with its servers has succeeded.
 */
public interface SyncOperationSuccessListener {

  void onSuccess(Project project);
}
