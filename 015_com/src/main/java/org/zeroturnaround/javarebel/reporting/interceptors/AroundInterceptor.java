package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Message interceptor that delegates the message to the next interceptor in the chain,
 * and allows for before, after and onFailure callbacks to receive the original ReportMessage.
 */
public class AroundInterceptor implements MessageInterceptor {

  @Override
  public void send(ReportMessage message, MessageInterceptorChain chain) throws Exception {
    // afterSending runs only if the chain returns normally. onFailure sees exceptions from
    // beforeSending, the chain or afterSending, and the same exception is rethrown.
    try {
      beforeSending(message);
      chain.send(message);
      afterSending(message);
    } catch (Exception e) {
      onFailure(message, e);
      throw e;
    }
  }

  protected void beforeSending(ReportMessage message) {}

  protected void afterSending(ReportMessage message) {}

  protected void onFailure(ReportMessage message, Exception e) {}
}
