/*
 * Runs ipconfig /all once, during class initialization, and keeps the display-name-to-MAC map that
 * Eg parses from it. A failure running the command, listing interfaces or parsing is logged at
 * debug level and leaves the table null, so every lookup returns null.
 */
package com.talnolio.javarebel;

import java.util.Map;

class IpConfigMacCache {

 private final static Map macTable = loadMacTable();

 private static String runIpConfig() {
   try {
     return CommandExecutor.execute("ipconfig /all");
   }
   catch (Throwable e) {
     Eg.getLogger().debug("Error occurred:", e);
     return null;
   }
 }

 public static Map loadMacTable() {
   String output = runIpConfig();
   if (output == null) return null;
   try {
     return Eg.parseIpConfig(output, Eg.listDisplayNames());
   }
   catch (Exception e) {
     Eg.getLogger().debug("Error occurred:", e);
     return null;
   }
 }

 public static String getMacByDisplayName(String displayName) {
   return macTable == null ? null : (String) macTable.get(displayName);
 }
}
