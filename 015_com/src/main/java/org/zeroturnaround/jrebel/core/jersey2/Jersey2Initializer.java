/*
 * Registers bytecode processors for Jersey 2 servlet, container, injection and CDI classes, and
 * for Helidon's Jersey and JAX-RS classes, with the integration singleton. Each processor is keyed
 * by a fully qualified class name, with nested classes written using '$'. All registration runs in
 * the static initializer, so it happens once, when the class is first initialized.
 * registerCoreModuleCBPs has an empty body; calling it only forces that initialization.
 */
package org.zeroturnaround.jrebel.core.jersey2;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;

public class Jersey2Initializer {

	/**
	 * Public monitor name string exposed for other code; nothing in this class reads it.
	 */
	public final static String CDI_RELOAD_MONITOR = "cdi-reload-active";

	// Registers the bytecode processors for Jersey 2 and Helidon classes when this class is loaded
	static {
		// One integration instance receives every registration below, so they all share its
		// processor table.
		Integration cbpFactory = IntegrationFactory.getInstance();
		cbpFactory.addIntegrationProcessor(
			"org.glassfish.jersey.servlet.internal.Utils",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.UtilsCBP());

		cbpFactory.addIntegrationProcessor(
			"org.glassfish.jersey.servlet.ServletContainer",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.ServletContainerCBP());
	
		cbpFactory.addIntegrationProcessor(
			"org.glassfish.jersey.servlet.async.AsyncContextDelegateProviderImpl$ExtensionImpl",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.AsyncContextDelegateProviderImplExtensionImplCBP());
	
		cbpFactory.addIntegrationProcessor(
			"org.glassfish.jersey.servlet.init.JerseyServletContainerInitializer",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.JerseyServletContainerInitializerCBP());

		// Targets the fifth anonymous nested class of ComponentBag by its binary name, so it
		// matches only while that class keeps the same position in the source.
		cbpFactory.addIntegrationProcessor(
			"org.glassfish.jersey.model.internal.ComponentBag$5",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.ComponentBagProducerCBP());
	
		// This processor and the next come from the integration package rather than core; they are
		// registered the same way.
		cbpFactory.addIntegrationProcessor(
			"com.eclipsesource.jaxrs.publisher.internal.RootApplication",
			new org.zeroturnaround.jrebel.integration.jersey2.cbp.RootApplicationCBP());
	
		cbpFactory.addIntegrationProcessor(
			"org.glassfish.jersey.process.internal.RequestScope",
			new org.zeroturnaround.jrebel.integration.jersey2.cbp.RequestScopeCBP());
		
		cbpFactory.addIntegrationProcessor(
			"org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.AbstractHk2InjectionManagerCBP());

		cbpFactory.addIntegrationProcessor(
			"org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.JdkHttpHandlerContainerCBP());

		cbpFactory.addIntegrationProcessor(
			"org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpContainer",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.GrizzlyHttpContainerCBP());
			
		cbpFactory.addIntegrationProcessor(
		"org.glassfish.jersey.ext.cdi1x.internal.GenericHk2LocatorManager",
		new org.zeroturnaround.jrebel.core.jersey2.cbp.GenericHk2LocatorManagerCBP());

		cbpFactory.addIntegrationProcessor(
			"org.glassfish.jersey.ext.cdi1x.internal.GenericInjectionManagerStore",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.GenericInjectionManagerStoreCBP());

		cbpFactory.addIntegrationProcessor(
			"io.helidon.webserver.jersey.JerseySupport",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.JerseySupportCBP());
		cbpFactory.addIntegrationProcessor(
			"io.helidon.webserver.jersey.JerseySupport$JerseyHandler",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.JerseySupportHandlerCBP());
		// The same processor type is registered as separate instances for two JaxRsService classes
		// in different Helidon packages, so either package layout is instrumented.
		cbpFactory.addIntegrationProcessor(
			"io.helidon.microprofile.server.JaxRsService",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.JaxRsServiceCBP());
		cbpFactory.addIntegrationProcessor(
			"io.helidon.jersey.webserver.JaxRsService",
			new org.zeroturnaround.jrebel.core.jersey2.cbp.JaxRsServiceCBP());
	}

	// Calling this loads the class, which runs the registrations above
	public static void registerCoreModuleCBPs() {
	}
}
