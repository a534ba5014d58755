/*
 * Switches metrics reporting to anonymous mode once the real license status is known, and blocks
 * the calling thread while this happens. revokeConsent registers a one-shot license listener and
 * waits up to 30 seconds on a latch. The listener runs licenseLoaded, which sets the consent state
 * with an interceptor and waits up to another 30 seconds for the first metrics message to pass
 * through. It then prints a notice.
 */
package com.talnolio.config.metricsconsent;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class StandaloneMetricsConsent {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(StandaloneMetricsConsent.class);


  public static void revokeConsent() {
    CountDownLatch latch = new CountDownLatch(1);
    // The countDown sits in finally so the waiting thread is released even if licenseLoaded
    // throws; without it the caller would sit out the full timeout.
    Watcher.listenForRealLicenseStatusOnce(new Watcher.Listener() {
      @Override
      public void licenseStatusChanged(LicensingStatus newStatus) {
        try {
          StandaloneMetricsConsent.licenseLoaded();
        } finally {
          latch.countDown();
        }
      }
    });

    try {
      log.debug("Waiting for license to load");
      // A false result means 30 seconds passed before the listener finished; the method returns
      // either way.
      boolean await = latch.await(30, TimeUnit.SECONDS);
      log.trace("Finished license loading: {}", await);
    } catch (InterruptedException e) {
      log.error(e);
      // await clears the interrupt flag, so it is set again here so callers can still see the
      // interruption.
      Thread.currentThread().interrupt();
    }
  }

  private static void licenseLoaded() {
    CountDownLatch latch = new CountDownLatch(1);
    // releases the latch once the first metrics message has been passed on
    MessageInterceptor interceptor = (message, chain) -> {
      try {
        chain.send(message);
      } finally {
        latch.countDown();
      }
    };
    System.setProperty("rebel.metrics.initial_executor_delay", "0");
    boolean result = MetricsConsent.setState(MetricsConsent.State.ANONYMOUS_METRICS, Collections.singletonList(interceptor));
    // The wait happens only when setState reports true; otherwise the notice is printed without
    // waiting.
    if (result) {
      try {
        log.debug("Waiting metrics event to send");
        boolean await = latch.await(30, TimeUnit.SECONDS);
        log.trace("Finished metrics sending: {}", await);
      } catch (InterruptedException e) {
        log.error(e);
        Thread.currentThread().interrupt();
      }
    }

    System.out.println("Disabled reporting of personally identifiable data from JRebel. Data will be reported anonymously.");
    System.out.println("For further information, please see https://talnolio.com/legal/jrebel-data-reporting/");
  }
}
