package org.zeroturnaround.javarebel.jaxrs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;

import org.junit.Test;

public class JrJaxRsServletRegistryTest {

  @Test
  public void lookupByClassSkipsServletWithoutApplicationClass() {
    Object context = new Object();
    JrJaxRsServletRegistry.registrationBuilder().servletContext(context).buildAndRegister("TEST");

    JrJaxRsServletRegistry registry = JrJaxRsServletRegistry.getInstance("TEST");
    assertTrue(registry.getRegistrationsByClass(String.class).isEmpty());
    assertTrue(registry.getRegistrationsByContextAndClass(context, String.class).isEmpty());
  }

  @Test
  public void registeredContextCanBeCollected() throws InterruptedException {
    Object context = new Object();
    JrJaxRsServletRegistry.registrationBuilder().servletContext(context).applicationClass(Runnable.class).buildAndRegister("GC");
    WeakReference<Object> ref = new WeakReference<Object>(context);
    context = null;
    for (int i = 0; i < 50 && ref.get() != null; i++) {
      System.gc();
      Thread.sleep(10);
    }
    assertNull(ref.get());
    assertTrue(JrJaxRsServletRegistry.getInstance("GC").getRegistrationsByClass(Runnable.class).isEmpty());
  }
}
