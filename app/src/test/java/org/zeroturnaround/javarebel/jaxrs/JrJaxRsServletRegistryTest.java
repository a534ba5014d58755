package org.zeroturnaround.javarebel.jaxrs;

import static org.junit.Assert.assertTrue;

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
}
