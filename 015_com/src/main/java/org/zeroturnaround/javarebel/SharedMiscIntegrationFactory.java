package org.zeroturnaround.javarebel;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Gives the {@link SharedMiscIntegration}. Its preferences monitor is one lock for the whole JVM, so
 * threads read and write the user preferences one at a time.
 */
public final class SharedMiscIntegrationFactory {

  private static final SharedMiscIntegration INSTANCE = new SharedMiscIntegration() {
    private final ReentrantLock preferencesLock = new ReentrantLock();

    public void enterPreferencesMonitor() {
      preferencesLock.lock();
    }

    public void exitPreferencesMonitor() {
      preferencesLock.unlock();
    }
  };

  private SharedMiscIntegrationFactory() {
  }

  public static SharedMiscIntegration getInstance() {
    return INSTANCE;
  }

}
