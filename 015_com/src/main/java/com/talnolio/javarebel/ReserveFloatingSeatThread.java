/*
 * A daemon thread that sleeps one minute and then calls updateLease on the LeaseManagerImpl
 * singleton, repeating until it is interrupted. A static flag lets the constructor succeed only
 * once per class loading, and the synchronized start override lets repeated start calls launch the
 * thread only once.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * ReserveFloatingSeatThread periodically asks the lease manager to update the lease.
 * 
 * Only one instance may be created.
 */
public class ReserveFloatingSeatThread extends Thread {
  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  private static final int intervalMillis = 60000;
  /**
   * Never reset, so a second construction throws even after the first thread has ended.
   */
  private static boolean instanceExists = false;
  private boolean started;

  public ReserveFloatingSeatThread() {
    if (instanceExists) {
      throw new IllegalStateException("Illegal state: one instance of ReserveFloatingSeatThread already exists!");
    }
    instanceExists = true;
    this.setName("rebel-reserve-floating-seat");
    // As a daemon, the thread does not keep the JVM alive while it sleeps.
    this.setDaemon(true);
    logger.debug("ReserveFloatingSeatThread created to update licenseServer leases.");
  }
  @Override
  public synchronized void start() {
    if (!started) {
      started = true;
      super.start();
    }
  }

  @Override
  public void run() {
    try {
      while (true) {
        // The sleep comes first, so the first lease update runs one minute after start, not at
        // once.
        Thread.sleep(intervalMillis);
        LeaseManagerImpl.getInstance().updateLease();
      }
    } catch (InterruptedException e) {
      logger.error(e);
      Thread.currentThread().interrupt();
    }
  }
}
