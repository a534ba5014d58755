/*
 * Forwards every message to the wrapped backend. For a Lazy backend, init may first be called with
 * the result of InHouseMetricsUtil.shouldUseInHouseMetrics.
 */
package org.zeroturnaround.javarebel.reporting.backend;

import com.talnolio.javarebel.uQ;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Initializes a lazy backend on the first message, using that message's license info.
 */
public class LazyInitMessageBackendDecorator implements MessageBackend {
  
  private final MessageBackend decoratedBackend;
  /**
   * Created with true; sendMessage consults it through a(true, false) before calling init.
   */
  private final uQ isFirst = new uQ(true);
  
  public LazyInitMessageBackendDecorator(MessageBackend decoratedBackend) {
    this.decoratedBackend = decoratedBackend;
  }

  public void sendMessage(ReportMessage msg) throws Exception {
    // The instanceof test comes first, so isFirst is never consulted for a backend that is not
    // lazy.
    if (decoratedBackend instanceof MessageBackend.Lazy && isFirst.a(true, false)) {
      ((MessageBackend.Lazy) decoratedBackend).init(InHouseMetricsUtil.shouldUseInHouseMetrics(msg.getLicenseInfo()));
    }
    // The message that triggered initialization is forwarded too.
    decoratedBackend.sendMessage(msg);
  }

}
