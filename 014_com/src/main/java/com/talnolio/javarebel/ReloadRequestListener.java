package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RequestListener;

/**
 * Request listener that pauses briefly before a raw request when enabled
 * and triggers change detection.
 */
class ReloadRequestListener implements RequestListener
{

  // Impl ----------------------------------------------------------------------------------------

  public void requestFinally()
  {
    ClassChangeDetector.disableDetection();
  }

  public boolean rawRequest(Object req, Object resp, Object app)
  {
    pauseAndRefresh();

    return false;
  }

  public void beforeRequest()
  {
    // skip
  }

  // Private -------------------------------------------------------------------------------------

  private void pauseAndRefresh()
  {
    // Pauses 50 ms only when RequestIntegration2.enabled. An interrupt ends the pause early and
    // the interrupt status is not restored.
    if (RequestIntegration2.enabled)
    {
      try
      {
        Thread.sleep(50);
      } catch (InterruptedException ignored) {
      }
    }

    // Detection is enabled before waiting for the poll, and requestFinally disables it again.
    ClassChangeDetector.enableDetection();

    ClassChangeDetector.awaitPoll();
  }


}
