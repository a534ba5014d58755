/*
 * Decorates a two-argument function so every call is bracketed by service-request events: the
 * before event fires, the wrapped function runs with the same arguments and its result is
 * returned, and the finally event fires even when it throws.
 */
package org.zeroturnaround.javarebel.integration.netty;

import java.util.function.BiFunction;

import org.zeroturnaround.javarebel.service.ServiceRequestIntegration;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;

public class NettyHandlerWrapper implements BiFunction<Object, Object,Object> {

  private final BiFunction<Object, Object,Object> handler;
  public NettyHandlerWrapper(BiFunction<Object, Object,Object> handler) {
    this.handler = handler;
  }

  @Override
  public Object apply(Object t, Object u) {
    ServiceRequestIntegration integration = ServiceRequestIntegrationFactory.getInstance();
    try {
      integration.fireBeforeRequest();
      return handler.apply(t, u);
    } finally {
      integration.fireRequestFinally();
    }
  }
}
