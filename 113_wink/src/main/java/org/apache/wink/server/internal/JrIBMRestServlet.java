package org.apache.wink.server.internal;

import java.util.Set;

/**
 * Added to the WebSphere IBMRestServlet by IBMRestServletCBP; the patched
 * JAXRSServletContainerInitializer hands it the path and provider classes found on a reload.
 */
public interface JrIBMRestServlet {

  void updateScannedClasses(Set classes);
}
