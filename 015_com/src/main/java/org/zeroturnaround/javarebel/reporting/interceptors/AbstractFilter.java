package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * An interceptor that either drops a message or passes it on unchanged.
 */
public abstract class AbstractFilter implements MessageInterceptor {

  @Override
  public void send(ReportMessage message, MessageInterceptorChain chain) throws Exception {
    if (!shouldDiscardMessage(message)) {
      chain.send(message);
    }
  }

  protected abstract boolean shouldDiscardMessage(ReportMessage message);
}
