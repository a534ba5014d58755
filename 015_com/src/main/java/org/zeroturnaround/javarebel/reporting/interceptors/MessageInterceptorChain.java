package org.zeroturnaround.javarebel.reporting.interceptors;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Runs a message through the interceptors in list order. Each interceptor gets the rest of the
 * chain; past the last one the message is not handed anywhere.
 */
public class MessageInterceptorChain {

  private final List<MessageInterceptor> interceptors;
  private final int position;

  public MessageInterceptorChain(List<MessageInterceptor> interceptors) {
    this(new ArrayList<MessageInterceptor>(interceptors), 0);
  }

  private MessageInterceptorChain(List<MessageInterceptor> interceptors, int position) {
    this.interceptors = interceptors;
    this.position = position;
  }

  public void send(ReportMessage message) throws Exception {
    if (position < interceptors.size()) {
      interceptors.get(position).send(message, new MessageInterceptorChain(interceptors, position + 1));
    }
  }
}
