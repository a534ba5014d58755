/*
 * Registers bytecode processors with the integration service so that Wink servlet, deployment
 * configuration and server-container classes are rewritten as they load, letting changes to JAX-RS
 * application, resource and provider classes be reloaded. preinit gets the integration singleton
 * and the plugin's own class loader and passes both to registerCodeByteProcessors.
 * checkDependencies decides whether the plugin is active by looking for either of two servlet
 * classes through the class resource source. The remaining getters return fixed metadata strings,
 * with author and website left null.
 */
package org.zeroturnaround.jrebel.wink;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.jrebel.wink.cbp.DeploymentConfigurationCBP;
import org.zeroturnaround.jrebel.wink.cbp.EndpointInfoCBP;
import org.zeroturnaround.jrebel.wink.cbp.IBMRestServletCBP;
import org.zeroturnaround.jrebel.wink.cbp.JAXRSDefaultApplicationSubclassProxyCBP;
import org.zeroturnaround.jrebel.wink.cbp.JAXRSServletContainerInitializerCBP;
import org.zeroturnaround.jrebel.wink.cbp.JaxRsWebEndpointImplCBP;
import org.zeroturnaround.jrebel.wink.cbp.JaxRsWebModuleInfoBuilderCBP;
import org.zeroturnaround.jrebel.wink.cbp.LibertyJaxRsServerFactoryBeanCBP;
import org.zeroturnaround.jrebel.wink.cbp.RestServletCBP;

public class WinkPlugin implements Plugin {

    public static final String PRODUCT_PREFIX_WINK = "Apache-Wink";

    /**
     * The injected code in the servlet and endpoint processors creates its own logger from the
     * literal "Apache-Wink", so changing this constant alone would split plugin log output across
     * two logger names.
     */
    public static final Logger log = LoggerFactory.getLogger(PRODUCT_PREFIX_WINK);

    public void preinit() {
        Integration integration = IntegrationFactory.getInstance();
        ClassLoader cl = WinkPlugin.class.getClassLoader();
        registerCodeByteProcessors(integration, cl);
    }

    /**
     * Makes nine registrations, each mapping one fully qualified class name to a fresh processor
     * instance; the three WebSphere targets use the overload without a class loader, and the other
     * six pass the plugin's own loader.
     */
    private void registerCodeByteProcessors(Integration integration, ClassLoader cl) {

        // This class name is also one of the two that checkDependencies probes for.
        integration.addIntegrationProcessor(cl, "org.apache.wink.server.internal.servlet.RestServlet", new RestServletCBP());

        // WebSphere
        integration.addIntegrationProcessor("com.ibm.websphere.jaxrs.server.IBMRestServlet", new IBMRestServletCBP());

        // WebSphere
        integration.addIntegrationProcessor("com.ibm.ws.jaxrs.webcontainer.JAXRSDefaultApplicationSubclassProxy"
                , new JAXRSDefaultApplicationSubclassProxyCBP());

        // WebSphere
        integration.addIntegrationProcessor("com.ibm.ws.jaxrs.webcontainer.JAXRSServletContainerInitializer"
                , new JAXRSServletContainerInitializerCBP());

        // The deployment configuration target uses the same loader-taking overload as the core
        // servlet.
        integration.addIntegrationProcessor(cl
                , "org.apache.wink.server.internal.DeploymentConfiguration", new DeploymentConfigurationCBP());

        // Liberty
        integration.addIntegrationProcessor(cl
                , "com.ibm.ws.jaxrs20.server.LibertyJaxRsServerFactoryBean", new LibertyJaxRsServerFactoryBeanCBP());

        // Liberty
        integration.addIntegrationProcessor(cl
                , "com.ibm.ws.jaxrs20.server.JaxRsWebEndpointImpl", new JaxRsWebEndpointImplCBP());

        // Liberty
        integration.addIntegrationProcessor(cl
                , "com.ibm.ws.jaxrs20.metadata.EndpointInfo", new EndpointInfoCBP());

        // Liberty
        integration.addIntegrationProcessor(cl
                , "com.ibm.ws.jaxrs20.metadata.builder.JaxRsWebModuleInfoBuilder", new JaxRsWebModuleInfoBuilderCBP());
    }

    /**
     * Returns true when at least one of the two class resources is non-null, so either a plain
     * Wink deployment or a WebSphere one activates the plugin; the class loader argument is not
     * consulted.
     */
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
        Resource classResource = crs.getClassResource("org.apache.wink.server.internal.servlet.RestServlet"); // current wink
        Resource ibmResource = crs.getClassResource("com.ibm.websphere.jaxrs.server.IBMRestServlet");        // websphere wink
        return classResource != null || ibmResource != null;
    }

    public String getId() {
        return "wink_plugin";
    }

    public String getName() {
        return "Wink plugin";
    }

    public String getAuthor() {
        return null;
    }

    public String getDescription() {
        // The description is an HTML list-item fragment, not plain text.
        return "<li>Reloads changes in configuration files and application, resource and provider classes.</li>";
    }

    public String getWebsite() {
        return null;
    }

    /**
     * The supported range is open-ended from 1.1.3, while the tested version below names a single
     * incubating release.
     */
    public String getSupportedVersions() {
        return "1.1.3+";
    }

    public String getTestedVersions() {
        return "1.1.3-incubating";
    }

}
