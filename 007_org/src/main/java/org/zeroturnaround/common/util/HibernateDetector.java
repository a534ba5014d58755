/*
 * Detects a likely suspend or hibernate of the machine by timing sleeps on one background thread.
 * getInstance hands out a lazily created shared instance, and start launches the daemon watcher at
 * most once per instance, reporting whether this call launched it. The watcher logs each sleep
 * that overran by more than the allowed error.
 */
package org.zeroturnaround.common.util;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * A background thread sleeps repeatedly; if a sleep takes much longer than requested,
 * the machine is assumed to have been hibernated.
 */
public class HibernateDetector {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(HibernateDetector.class);

    private static HibernateDetector instance = null;
    private boolean started = false;

    public synchronized static HibernateDetector getInstance() {
        if (instance == null) {
            instance = new HibernateDetector();
        }
        return instance;
    }

    /**
     * Synchronized together with the started flag, so concurrent callers cannot launch two
     * watchers; every call after the first returns false.
     */
    public synchronized boolean start() {
        if (started) {
            return false;
        }
        started = true;
        Thread t = new Thread(new Runnable() {
            public void run() {
                log.trace("starting... at {}", System.currentTimeMillis());
                final long timeToSleep = 5 * 1000;
                final long allowedError = 15 * 1000;
                while (!Thread.currentThread().isInterrupted()) {
                    long beforesleep = System.currentTimeMillis();
                    try {
                        Thread.sleep(timeToSleep);
                        long sleptTime = System.currentTimeMillis() - beforesleep;
                        // A wake-up is flagged only when the measured sleep exceeds 5000 + 15000 =
                        // 20000 ms; for example, 25000 ms is logged and 19000 ms is not.
                        if (sleptTime > (timeToSleep + allowedError)) {
                            log.info("hibernate detected. delta {}", sleptTime);
                        }
                    } catch (InterruptedException e) {
                        log.debug("sleep interrupted");
                    }
                }
            }
        }, "rebel.HibernateDetector");
        // As a daemon thread, the endless loop does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
        return true;
    }
}
