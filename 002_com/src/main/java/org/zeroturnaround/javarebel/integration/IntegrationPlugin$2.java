/*
 * Privileged action that, when run, sets the system property hsqldb.reconfig_logging to false and
 * returns that property's previous value, or null.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

class IntegrationPlugin$2 implements SecurityController.PrivilegedAction<Object> {

   final IntegrationPlugin plugin;

   IntegrationPlugin$2(IntegrationPlugin plugin) {
      this.plugin = plugin;
   }

   public Object run() {
      return System.setProperty("hsqldb.reconfig_logging", "false");
   }
}
