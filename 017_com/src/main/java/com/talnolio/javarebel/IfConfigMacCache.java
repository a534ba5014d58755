/*
 * Runs ifconfig once, during class initialization, and keeps the parsed name-to-MAC map for
 * lookups. If the command or the parse fails, the table is null and every lookup returns null.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.util.Map;

class IfConfigMacCache {

  private final static Map macTable = Ee.parseIfConfig(runIfConfig());

  private static String runIfConfig() {
    try {
      try {
        return CommandExecutor.execute("ifconfig");
      } catch(IOException e) {
        // fall back to the absolute path
        return CommandExecutor.execute("/sbin/ifconfig");
      }
    }
    catch (Throwable e) {
      Ee.getLogger().debug("Error occurred:", e);
      return null;
    }
  }

  public static String getMacByName(String name) {
    return macTable == null ? null : (String) macTable.get(name);
  }


}
