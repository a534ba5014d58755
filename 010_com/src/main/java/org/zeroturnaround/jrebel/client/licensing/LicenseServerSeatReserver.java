/*
 * Keeps a daemon thread that repeatedly reserves a seat on a license server. start launches the
 * thread, which reads the licensing status and quits unless the license source is 2 or 3 and the
 * license is not an offline lease. While it runs, each pass calls reserveSeat, picks the next
 * delay from the returned token type and waits on syncLock. stop clears both flags and notifies
 * syncLock, so the wait ends at once and the loop exits.
 */
package org.zeroturnaround.jrebel.client.licensing;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * You can start this if it looks like we are running in the license server token network. You should stop it once you
 * get something else to use.
 *
 */
public final class LicenseServerSeatReserver {

  private static final JRebelClientAdapter log = JRebelClientAdapter.getInstance();

  /**
   * Set by start before the thread exists and cleared on every exit path of the thread, so a later
   * start can launch a new one.
   */
  private static volatile boolean started = false;

  private static volatile boolean running = false;

  private static volatile long delayInMinutes = 1;

  private static Thread thread;

  private static final Object syncLock = new Object();

  @Deprecated
  public static void start(final JRebelLicensing licensing) {
    // With a null handler, a failure while reading the status ends the thread without any report.
    start(licensing, null);
  }

  /**
   * Starts the license server seat reserver.
   */
  public static void start(final JRebelLicensing licensing,
      final ExceptionHandler exceptionHandler
  ) {

    log.trace("LicenseServerSeatReserver.start()");

    // A call made while a thread is already started does nothing.
    if (started) {
      return;
    }

    started = true;

    thread = new Thread(new Runnable() {

      public void run() {

        LicensingStatus status;

        try {
          status = licensing.getLicensingStatus();
        } catch (Throwable ex) {
          if (exceptionHandler != null) {
            exceptionHandler.onException(ex);
          }
          started = false;
          running = false;
          return;
        }

        if (!hasLicenseServerLicense(status) || status.license.isOfflineLease()) {
          started = false;
          running = false;
          return;
        }

        running = true;

        while (running) {

          int tokenType = doPeriodic(licensing);

          updateDelay(tokenType);
          try {
            synchronized (syncLock) {
              // An interrupt only ends the wait early; the loop keeps going until running is
              // false.
              syncLock.wait(getDelay());
            }
          } catch (InterruptedException ignore) {

          }
        }
      }

    });
    thread.setDaemon(true);
    thread.start();
  }

  public static void stop() {
    log.trace("LicenseServerSeatReserver.stop()");
    synchronized (syncLock) {
      running = false;
      started = false;
      syncLock.notifyAll();
    }
  }

  /**
   * Returns the token type of the license in the reservation result, or -1 when the result has no
   * license or reserveSeat throws an ActivationException.
   */
  private static int doPeriodic(final JRebelLicensing licensing) {

    log.trace("LicenseServerSeatReserver.doPeriodic()");

    try {
      final LicensingStatus result = licensing.reserveSeat();
      if (result.license != null) {
        return result.license.getLsTokenType();
      }
      log.trace("reserved sucessfully");
    } catch (Licensing.ActivationException ignore) {
      log.trace("got error " + ignore);
      JRebelClientAdapter.getInstance().error(ignore);
    }
    return -1;
  }

  private static long getDelay() {
    // Converts minutes to milliseconds, so 60 minutes gives 3,600,000 ms.
    return delayInMinutes * 60 * 1000;
  }

  private static void updateDelay(int tokenType) {

    // Token type 1 waits 60 minutes between reservations; 0, -1 and every other value wait 1
    // minute.
    switch (tokenType) {
      case 0:
        delayInMinutes = 1;
        break;
      case 1:
        delayInMinutes = 60;
        break;
      default:
        delayInMinutes = 1;
        break;
    }
  }

  private static boolean hasLicenseServerLicense(LicensingStatus status) {
    return status != null && status.license != null && (2 == status.license.getLicenseSource() || 3 == status.license.getLicenseSource());
  }

  public interface ExceptionHandler {

    void onException(Throwable ex);
  }
}
