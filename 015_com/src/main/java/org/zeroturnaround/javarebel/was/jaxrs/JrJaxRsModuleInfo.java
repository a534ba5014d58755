/*
 * JAX-RS module info contract: it holds its builder and module metadata, registers web endpoints
 * with their class loader and root servlet, stores publisher and context, publishes endpoints,
 * finds endpoint info by class name and reloads the webapp.
 */
package org.zeroturnaround.javarebel.was.jaxrs;

public interface JrJaxRsModuleInfo {
    void setJrJaxRsModuleInfoBuilder(JrJaxRsModuleInfoBuilder builder);
    JrJaxRsModuleInfoBuilder getJrJaxRsModuleInfoBuilder();
    void jrSetJaxRsModuleMetaData(Object jaxRsModuleMetaData);

    void registerJrJaxRsWebEndpoint(Object meta, String classname, JrJaxRsWebEndpoint endpoint, Object classloader, JrIBMRestServlet rootServlet);
    void jrStorePublisherAndContext(Object jaxRsWebEndpoint, Object threadContextFactory);
    void jrPublishEndpoint(Object jaxRsWebEndpointInfo);
    Object jrGetEndpointInfoByClass(String classname);
    void reloadWebapp();
}
