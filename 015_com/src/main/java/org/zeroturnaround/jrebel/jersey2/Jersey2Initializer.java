/*
 * Registers bytecode processors, through the Integration from IntegrationFactory, for Jersey
 * servlet, async, component, request-scope, injection and HTTP-container classes, and for one
 * JAX-RS publisher class. Everything happens in the static initializer, which the JVM runs once
 * per loaded copy of this class. Repeated calls to init() therefore never repeat the
 * registrations.
 */
package org.zeroturnaround.jrebel.jersey2;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.jrebel.jersey2.cbp.AbstractHk2InjectionManagerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.AsyncContextDelegateProviderImplExtensionImplCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ComponentBagProducerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.EquinoxRootApplicationCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.GrizzlyHttpContainerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.JdkHttpHandlerContainerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.JerseyServletContainerInitializerCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.RequestScopeCBP;
import org.zeroturnaround.jrebel.jersey2.cbp.ServletContainerCBP;

public class Jersey2Initializer {
  static {
    // Fetched once and reused for all nine registrations. Each registration pairs one class name
    // with a newly created processor.
    final Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("org.glassfish.jersey.servlet.ServletContainer", new ServletContainerCBP());
    // Nested classes are written with $, as in the JVM binary name, e.g. ExtensionImpl inside
    // AsyncContextDelegateProviderImpl.
    integration.addIntegrationProcessor("org.glassfish.jersey.servlet.async.AsyncContextDelegateProviderImpl$ExtensionImpl",
            new AsyncContextDelegateProviderImplExtensionImplCBP());
    integration.addIntegrationProcessor("org.glassfish.jersey.servlet.init.JerseyServletContainerInitializer",
            new JerseyServletContainerInitializerCBP());
    // The $5 suffix is part of the binary name, so this registration targets that one nested class
    // of ComponentBag rather than ComponentBag itself.
    integration.addIntegrationProcessor("org.glassfish.jersey.model.internal.ComponentBag$5", new ComponentBagProducerCBP());
    // This is the only target outside the org.glassfish.jersey packages.
    integration.addIntegrationProcessor("com.eclipsesource.jaxrs.publisher.internal.RootApplication", new EquinoxRootApplicationCBP());
    integration.addIntegrationProcessor("org.glassfish.jersey.process.internal.RequestScope", new RequestScopeCBP());
    integration.addIntegrationProcessor("org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager", new AbstractHk2InjectionManagerCBP());
    integration.addIntegrationProcessor("org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer", new JdkHttpHandlerContainerCBP());
    integration.addIntegrationProcessor("org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer", new GrizzlyHttpContainerCBP());
  }

  // Calling this loads the class and so runs the registrations above.
  public static void init() {
  }
}
