/*
 * Runs a change-detection pass on each raw request. When RequestIntegration2.enabled is set, it
 * pauses 50 ms and enables detection before waiting for one run, and requestFinally disables
 * detection again. Otherwise the throttler, built with the heartbeat interval, may skip the wait.
 * rawRequest always returns false.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;

import com.talnolio.reload.ClassChangeDetector;

class ReloadRequestListener implements RequestListener {
  ReRunThrottler throttler = new ReRunThrottler(Heartbeat.HEARTBEAT_INTERVAL_MS);
  
  @Override
  public void requestFinally()
  {
    if (RequestIntegration2.enabled) {
      ClassChangeDetector.disableChangeDetection();
    }
  }
  
  @Override
  public boolean rawRequest(Object req, Object resp, Object param)
  {
    handleRequest();
    return false;
  }
  
  @Override
  public void beforeRequest()
  {
  }
  
  private void handleRequest() {
    if (RequestIntegration2.enabled) {
      try
      {
        Thread.sleep(50L);
      }
      catch (InterruptedException e)
      {
        // Restores the interrupt flag so the interrupt is not lost; the pass still goes ahead.
        Thread.currentThread().interrupt();
      }
      ClassChangeDetector.enableChangeDetection();
    } else {
      if (this.throttler.shouldThrottle()) {
        return;
      }
    }
    ClassChangeDetector.waitForSingleRun();
  }
  
  @Override
  public int priority()
  {
    return 2147483627;
  }
}
