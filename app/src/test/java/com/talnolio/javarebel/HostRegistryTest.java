package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.ApplicationIntegrationFactory;
import org.zeroturnaround.javarebel.HostIntegration;
import org.zeroturnaround.javarebel.HostIntegrationFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServerDeployer;

/**
 * The SDK factories load the registries by name; a server integration registers its host, roots
 * and context paths, and the web modules of the context hear the resulting info.
 */
public class HostRegistryTest {

  private static Object named(Class type, final String name) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("equals")) return Boolean.valueOf(proxy == args[0]);
        if (method.getName().equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
        return name;
      }
    });
  }

  @Test
  public void aHostsContextGetsItsPathAndUrls() {
    assertTrue(ApplicationIntegrationFactory.getInstance() instanceof ApplicationRegistry2);
    HostIntegration hosts = HostIntegrationFactory.getInstance();
    Object host = new Object();
    ServerDeployer deployer = (ServerDeployer) named(ServerDeployer.class, "deployer");
    RebelServletContext context = (RebelServletContext) named(RebelServletContext.class, "shop");
    final List infos = new ArrayList();
    HostRegistry.addApplicationListener(context, new WebModuleLike() {
      public void onInfoUpdated(WebModuleInfo info) {
        infos.add(info);
      }
    });

    hosts.registerHost(host, "shop-host", deployer);
    hosts.registerContextPath(context, host, "/shop");
    hosts.registerRoot(host, "http", "localhost", 8080);

    assertSame(deployer, hosts.getDeployer("shop-host"));
    WebModuleInfo info = HostRegistry.findWebModuleInfo(context);
    assertEquals("/shop", info.path);
    assertEquals(Arrays.asList("http://localhost:8080/shop/"), info.urls);
    assertEquals(2, infos.size());
    assertEquals(null, ((WebModuleInfo) infos.get(0)).urls);
    assertEquals(info.urls, ((WebModuleInfo) infos.get(1)).urls);
  }
}
