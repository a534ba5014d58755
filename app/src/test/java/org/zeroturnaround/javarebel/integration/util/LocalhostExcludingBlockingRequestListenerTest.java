package org.zeroturnaround.javarebel.integration.util;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class LocalhostExcludingBlockingRequestListenerTest {

  @Test
  public void requestFromLocalHostIsNotBlocked() throws Exception {
    final String local = InetAddress.getAllByName("localhost")[0].getHostAddress();
    final Object request = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { HttpServletRequest.class },
        (proxy, method, args) -> "getRemoteHost".equals(method.getName()) ? local : null);
    final LocalhostExcludingBlockingRequestListener listener = new LocalhostExcludingBlockingRequestListener();
    Thread t = new Thread(() -> listener.rawRequest(request, new Object(), null));
    t.start();
    t.join(5000);
    boolean blocked = t.isAlive();
    listener.unblock();
    assertFalse(blocked);
  }
}
