package org.zeroturnaround.javarebel.reporting.backend;

import org.zeroturnaround.javarebel.reporting.model.IReportMessage;

/**
 * Performs lazy initialization of underlying message backend.
 * <p>
 * For {@link MessageBackend.Lazy} calls {@link MessageBackend.Lazy#init(boolean)} on first call to {@link #sendMessage(IReportMessage)} with correct argument.
 */
public class LazyInitMessageBackendDecorator implements MessageBackend {

  private final MessageBackend decoratedBackend;
  private boolean initialized = false;

  public LazyInitMessageBackendDecorator(MessageBackend decoratedBackend) {
    this.decoratedBackend = decoratedBackend;
  }

  @Override
  public void sendMessage(IReportMessage message) throws Exception {
    // The lock makes init run at most once even when several threads send concurrently. The send
    // itself runs outside the lock.
    synchronized (this) {
      if (decoratedBackend instanceof MessageBackend.Lazy && !initialized) {
        // Only the first message's license info decides the storage. If init throws, initialized
        // stays false and the next message retries.
        boolean isInHouseStorage = InHouseMetricsUtil.shouldUseInHouseMetrics(message.getLicenseInfo());
        ((MessageBackend.Lazy)decoratedBackend).init(isInHouseStorage);
        initialized = true;
      }
    }
    decoratedBackend.sendMessage(message);
  }

}
