/*
 * Endpoint info contract: hold module info and app path, list provider and path class names, and
 * derive an app path from a class.
 */
package org.zeroturnaround.javarebel.was.jaxrs;

import java.util.Set;

public interface JrEndpointInfo {

    void setJrJaxRsModuleInfo(JrJaxRsModuleInfo info);
    JrJaxRsModuleInfo getJrJaxRsModuleInfo();

    Set<String> jrGetProviderAndPathClassNames();
    String getAppPath();
    void setAppPath(String appPath);

    String getAppPathFromClass(Class iClass);
}
