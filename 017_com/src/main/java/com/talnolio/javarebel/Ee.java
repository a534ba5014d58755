/*
 * Turns ifconfig-style text into a map from adapter name to MAC address. IfConfigMacCache parses
 * the command output once through parseIfConfig and then serves lookupMac from the result. A parse
 * error is logged at debug level and yields null rather than a partial map.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ee {

  private final static Logger log = LoggerFactory.getLogger(loadClass("com.talnolio.javarebel.Ee"));

  public static String lookupMac(String name) {
    return IfConfigMacCache.getMacByName(name);
  }

  public static Map parseIfConfig(String output) {
    if (output == null) return null;
    try {
      return parseAdapterMacs(output);
    }
    catch (Exception e) {
      log.debug("Error occurred:", e);
    }
    return null;
  }

  private static Map parseAdapterMacs(String output) throws Exception {
    Map adapters = new HashMap();
    BufferedReader br = new BufferedReader(new StringReader(output));
    String line = null;
    // matches() needs the whole line, so only a line that begins with a letter or digit opens an
    // adapter, and just that leading run is kept: "eth0: flags=..." gives "eth0".
    Pattern headerPat = Pattern.compile("(\\p{Alnum}+).*");
    Pattern macPat = Pattern.compile("((\\p{XDigit}\\p{XDigit}\\:){5}\\p{XDigit}\\p{XDigit})");
    String header = null;
    while ((line = br.readLine()) != null) {

      Matcher headerM = headerPat.matcher(line);
      if (headerM.matches()) {
        header = headerM.group(1);
        log.trace("New adaptor: {}", header);
      }

      // The MAC search runs after the header check, so a MAC on the header line is stored under
      // the new name. A second MAC for the same adapter overwrites the first.
      Matcher macM = macPat.matcher(line);
      if (macM.find()) {
        String mac = macM.group(0);
        log.trace("MAC {}", mac);
        adapters.put(header, mac);
      }

    }
    return adapters;
  }
  
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      NoClassDefFoundError error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
  
  static Logger getLogger() {
    return log;
  }

}
