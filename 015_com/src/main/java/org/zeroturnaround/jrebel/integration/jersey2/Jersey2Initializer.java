/*
 * Registers bytecode processors with the JRebel integration, each keyed by the fully qualified
 * name of a Jersey, jaxrs-publisher or Helidon class that it rewrites. All registration happens in
 * the static initializer, so it runs once, when this class is first initialized.
 * registerCoreModuleCBPs has an empty body and exists only so that calling it forces that
 * initialization. Target classes are named by strings, so none of those libraries has to be
 * present for registration to succeed.
 */
package org.zeroturnaround.jrebel.integration.jersey2;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.jrebel.core.jersey2.cbp.GenericHk2LocatorManagerCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.AbstractHk2InjectionManagerCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.AsyncContextDelegateProviderImplExtensionImplCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.ComponentBagProducerCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.GrizzlyHttpContainerCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.JdkHttpHandlerContainerCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.JerseyServletContainerInitializerCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.JerseySupportCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.JerseySupportHandlerCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.RequestScopeCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.RootApplicationCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.ServletContainerCBP;
import org.zeroturnaround.jrebel.integration.jersey2.cbp.UtilsCBP;

/**
 * Registers the Jersey 2.x bytecode processors.
 */
public class Jersey2Initializer {
  /**
   * Name string exposed for other code; nothing in this class reads it.
   */
  public static final String CDI_RELOAD_MONITOR = "cdi-reload-active";

  static {
    Integration i = IntegrationFactory.getInstance();
    i.addIntegrationProcessor("org.glassfish.jersey.servlet.internal.Utils", new UtilsCBP());
    i.addIntegrationProcessor("org.glassfish.jersey.servlet.ServletContainer", new ServletContainerCBP());

    // Compatibility for reloadable async facades
    i.addIntegrationProcessor("org.glassfish.jersey.servlet.async.AsyncContextDelegateProviderImpl$ExtensionImpl",
            new AsyncContextDelegateProviderImplExtensionImplCBP());

    i.addIntegrationProcessor("org.glassfish.jersey.servlet.init.JerseyServletContainerInitializer", new JerseyServletContainerInitializerCBP());

    // Targets a nested class by its binary name with a numeric suffix, so this processor applies
    // only to a class with exactly that name.
    i.addIntegrationProcessor("org.glassfish.jersey.model.internal.ComponentBag$5", new ComponentBagProducerCBP());

    // jaxrs-publisher support
    i.addIntegrationProcessor("com.eclipsesource.jaxrs.publisher.internal.RootApplication", new RootApplicationCBP());
    i.addIntegrationProcessor( "org.glassfish.jersey.process.internal.RequestScope", new RequestScopeCBP());
    i.addIntegrationProcessor( "org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager", new AbstractHk2InjectionManagerCBP());
    // jdkhttp support
    i.addIntegrationProcessor("org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer", new JdkHttpHandlerContainerCBP());
    // Grizzly 2 httpserver support
    i.addIntegrationProcessor("org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer", new GrizzlyHttpContainerCBP());

    // This processor comes from the core module's package rather than from this integration's cbp
    // package.
    i.addIntegrationProcessor("org.glassfish.jersey.ext.cdi1x.internal.GenericHk2LocatorManager", new GenericHk2LocatorManagerCBP());

    // Helidon jersey support: JerseySupport / JerseySupport.JerseyHandler
    i.addIntegrationProcessor("io.helidon.webserver.jersey.JerseySupport", new JerseySupportCBP());
    // The nested handler class is named with a dollar-sign separator, as in its binary name.
    i.addIntegrationProcessor("io.helidon.webserver.jersey.JerseySupport$JerseyHandler", new JerseySupportHandlerCBP());
  }
  
  // this invocation is actually enough to trigger
  // adding of instrumentation procs defined above
  public static void registerCoreModuleCBPs() { }
}
