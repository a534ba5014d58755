/*
 * Declares a single reload hook, jrReload, for an instantiator.
 */
package org.zeroturnaround.jrebel.core.weld;

public interface JrDefaultInstantiator {
  void jrReload();
}
