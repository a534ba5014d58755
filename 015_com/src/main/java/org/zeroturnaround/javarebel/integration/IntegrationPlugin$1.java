/*
 * Sets the system property hsqldb.reconfig_logging to false when run, returning the property's
 * previous value or null.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * Disables HSQLDB logging reconfiguration.
 */
class IntegrationPlugin$1 implements SecurityController.PrivilegedAction<Object> {

  final IntegrationPlugin plugin;

  IntegrationPlugin$1(IntegrationPlugin plugin) {
    this.plugin = plugin;
  }

  public Object run() {
    return System.setProperty("hsqldb.reconfig_logging", "false");
  }
}
