package com.sun.jersey.server.impl.application;

import com.sun.jersey.spi.container.WebApplication;

import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Called from the onReload that WebComponentCBP patches, when the old web application is destroyed
 * after a reload.
 */
public class JerseyUtil {

  /**
   * Resources and providers made by the old application keep its thread-local request context in
   * their injected proxies. The old context is pointed at the per-thread store of the new
   * application's context, so those proxies see the requests that the new application serves.
   */
  public static void transferContext(WebApplication from, WebApplication to) {
    if (!(from instanceof WebApplicationImpl) || !(to instanceof WebApplicationImpl) || from == to) {
      return;
    }
    Object fromContext = ((WebApplicationImpl) from).getThreadLocalHttpContext();
    Object toContext = ((WebApplicationImpl) to).getThreadLocalHttpContext();
    ReflectionUtil.setFieldValue(toContext, "context", ReflectionUtil.getFieldValue(fromContext, "context"));
  }
}
