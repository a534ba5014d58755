/*
 * Declares one void, no-argument method, jrUpdateMappings, for implementers.
 */
package org.zeroturnaround.jrebel.core.glassfish.web.container;

public interface JrStandardContext {

  void jrUpdateMappings();
}
