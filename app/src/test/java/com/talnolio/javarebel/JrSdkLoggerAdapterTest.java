package com.talnolio.javarebel;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.zeroturnaround.javarebel.Logger;

/**
 * Checks that a logger under the bundled package keeps debug and trace off, and that one under the
 * HTTP client packages shows its messages only when tracing.
 */
public class JrSdkLoggerAdapterTest {

  @Test
  public void bundledLoggerStaysQuietWhenRootHasDebugOn() {
    Logger root = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Logger.class},
        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == Logger.class ? proxy : null);
    JrSdkLoggerAdapter log = new JrSdkLoggerAdapter(root, "com.talnolio.bundled.lib.Foo", "Foo");
    assertFalse(log.isDebugEnabled());
    assertFalse(log.isTraceEnabled());
  }

  @Test
  public void httpClientLoggerIsSilentWhenRootIsNotTracing() {
    Logger root = (Logger) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Logger.class},
        (proxy, method, args) -> method.getReturnType() == boolean.class ? !method.getName().equals("isTraceEnabled")
            : method.getReturnType() == Logger.class ? proxy : null);
    JrSdkLoggerAdapter log = new JrSdkLoggerAdapter(root, "org.apache.commons.httpclient.HttpClient", "HttpClient");
    assertFalse(log.isInfoEnabled());
    assertFalse(log.isWarnEnabled());
  }
}
