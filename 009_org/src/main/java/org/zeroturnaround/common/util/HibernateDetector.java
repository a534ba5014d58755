package org.zeroturnaround.common.util;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * This is a class to detect hibernation.
 * There will be thrown an INFO message to log if hibernation detected.
 */
public class HibernateDetector {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HibernateDetector.class);

  private static HibernateDetector instance = null;
  // allows only one detector thread to be started
  private boolean started = false;

  public synchronized static HibernateDetector getInstance() {
    if (instance == null) {
      instance = new HibernateDetector();
    }
    return instance;
  }

  /**
   * Start hibernate detector.
   * Actually after 5 second sleep the time is checked. If extra sleep time exceeds
   * allowed error then hibernation message is logged.
   *
   * @return true if the new detector thread was started; false if it was started already
   */
  public synchronized boolean start() {
    if (started) {
      return false;
    }
    started = true;
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        log.trace("starting... at {}", System.currentTimeMillis());
        long timeToSleep = 5 * 1000L;
        long allowedError = 15 * 1000L;
        while (!Thread.currentThread().isInterrupted()) {
          long beforesleep = System.currentTimeMillis();

          try {
            Thread.sleep(timeToSleep);
            long sleptTime = System.currentTimeMillis() - beforesleep;
            if (sleptTime > timeToSleep + allowedError) {
              log.info("hibernate detected. delta {}", sleptTime);
            }
          } catch (InterruptedException e) {
            log.debug("sleep interrupted");
            Thread.currentThread().interrupt();
          }
        }
      }
    }, "rebel-HibernateDetector");
    t.setDaemon(true);
    t.start();
    return true;
  }
}
