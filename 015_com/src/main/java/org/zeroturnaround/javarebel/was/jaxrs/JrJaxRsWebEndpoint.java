/*
 * JAX-RS web endpoint contract: it exposes the app context class loader, module root URLs, app
 * class name, and linked module and endpoint info, and sets an address.
 */
package org.zeroturnaround.javarebel.was.jaxrs;

import java.net.URL;
import java.util.Collection;

public interface JrJaxRsWebEndpoint {

    ClassLoader jrGetAppContextClassLoader();
    Collection<URL> jrGetModuleRoots();
    String jrGetAppClassName();
    JrJaxRsModuleInfo getJrJaxRsModuleInfo();
    JrEndpointInfo getJrEndpointInfo();
    void setEndpointInfoAddress(String address);
}
