package org.apache.wink.server.internal;

import java.util.Set;

/**
 * Added to the Liberty JaxRsWebModuleInfoBuilder by JaxRsWebModuleInfoBuilderCBP: scans the module
 * again and adds the provider and path class names it finds to the given set.
 */
public interface JrScanner {

  void rescan(Set s);
}
