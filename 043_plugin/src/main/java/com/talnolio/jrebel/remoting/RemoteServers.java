package com.talnolio.jrebel.remoting;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the synchronizations of the IDE's projects with their remote servers, one at a time and in
 * the order they were asked for. The servers themselves are kept by
 * {@link RemoteServerConfigurations}.
 */
public class RemoteServers {

  private static final RemoteServers instance = new RemoteServers();

  private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "remoting-sync");
      t.setDaemon(true);
      return t;
    }
  });

  private RemoteServers() {
  }

  public static RemoteServers getInstance() {
    return instance;
  }

  public void scheduleSync(Project project, SyncOperation.Listener listener, SyncOperationSettings settings) {
    executor.execute(new SyncOperation(project, listener, settings));
  }
}
