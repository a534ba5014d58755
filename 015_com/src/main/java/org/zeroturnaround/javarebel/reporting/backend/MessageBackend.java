package org.zeroturnaround.javarebel.reporting.backend;

import org.zeroturnaround.javarebel.reporting.model.IReportMessage;

public interface MessageBackend {

  /**
   * Sends given message to the backend.
   */
  void sendMessage(IReportMessage message) throws Exception;

  /**
   * Interface for message backends that should be lazily initialized
   * depending on application settings.
   * Init method is called once before actual sending
   */
  interface Lazy extends MessageBackend {

    /**
     * Called by LazyInitMessageBackendDecorator at most once, before the first sendMessage.
     */
    void init(boolean inhouseMetrics);

  }

}
