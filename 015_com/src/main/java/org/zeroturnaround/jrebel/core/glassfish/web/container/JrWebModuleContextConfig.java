/*
 * Declares three void, no-argument hooks: jrStart, jrBind and jrUnbind.
 */
package org.zeroturnaround.jrebel.core.glassfish.web.container;

public interface JrWebModuleContextConfig {

  void jrStart();

  void jrBind();

  void jrUnbind();

}
