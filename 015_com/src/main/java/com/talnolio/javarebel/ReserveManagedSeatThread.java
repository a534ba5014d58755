/*
 * A daemon thread that sleeps an hour, then updates the lease and asks LeaseManagerImpl to reserve
 * the seat, repeating for as long as reserveSeat returns true. Construction and start use the same
 * once-only guards as the floating-seat thread: a static flag rejects a second instance, and a
 * started flag makes extra start calls do nothing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * ReserveManagedSeatThread periodically asks the lease manager to update the lease, as long as the seat stays reserved.
 * 
 * Only one instance may be created.
 */
public class ReserveManagedSeatThread extends Thread {
  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * 60 * 60 * 1000 = 3,600,000 ms between rounds.
   */
  private static final int intervalMillis = 60 * 60 * 1000; // 60 min
  private static boolean instanceExists = false;
  private boolean started;

  public ReserveManagedSeatThread() {
    if (instanceExists) {
      throw new IllegalStateException("Illegal state: one instance of ReserveManagedSeatThread already exists!");
    }
    instanceExists = true;
    this.setName("reserve-managed-seat");
    this.setDaemon(true);
    logger.debug("ReserveManagedSeatThread created to update licenseServer leases.");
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
        Thread.sleep(intervalMillis);
        LeaseManagerImpl.getInstance().updateLease();
        // updateLease has already run in this round even when the reservation then fails.
        boolean ok = LeaseManagerImpl.getInstance().reserveSeat();
        // A false result leaves the loop for good; the thread ends after the trace message and is
        // not restarted here.
        if (!ok) {
          // leave the thread
          break;
        }
      }
      logger.trace("seat reservation thread stopped");
    } catch (InterruptedException e) {
      logger.error(e);
      Thread.currentThread().interrupt();
    }
  }
}
