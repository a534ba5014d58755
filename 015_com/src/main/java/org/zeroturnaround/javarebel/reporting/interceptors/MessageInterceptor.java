package org.zeroturnaround.javarebel.reporting.interceptors;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * One link of the chain an outgoing report message passes through before it is sent. An
 * interceptor passes the message on with {@code chain.send(message)}, or drops it by returning
 * without doing so.
 */
public interface MessageInterceptor {

  void send(ReportMessage message, MessageInterceptorChain chain) throws Exception;
}
