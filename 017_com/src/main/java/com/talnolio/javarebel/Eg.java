/*
 * Builds a map from interface display name to MAC address out of ipconfig /all text, for
 * IpConfigMacCache, which calls it once with the names from listDisplayNames. A section is keyed
 * by a display name found after a colon on one of its lines, and only the section's first MAC is
 * kept.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Eg {

 private final static Logger log = LoggerFactory.getLogger(loadClass("com.talnolio.javarebel.Eg"));

 public static String lookupMac(String displayName) {
   return IpConfigMacCache.getMacByDisplayName(displayName);
 }

  public static Map parseIpConfig(String output, Set displayNamesUnordered) throws Exception {
    log.trace("Display names: " + displayNamesUnordered);
    Map adapters = new HashMap();
    BufferedReader br = new BufferedReader(new StringReader(output));
    String line = null;
    // A line that starts with an upper-case letter and ends in a colon opens a new section,
    // clearing the current name and allowing one more MAC.
    Pattern headerPat = Pattern.compile("([A-Z].*)\\:$");
    Pattern macPat = Pattern.compile("((\\p{XDigit}\\p{XDigit}-){5}\\p{XDigit}\\p{XDigit})$");
    String header = null;
    boolean collected = false;
    while ((line = br.readLine()) != null) {

      Matcher headerM = headerPat.matcher(line);
      if (headerM.matches()) {
        header = null;
        collected = false;
        continue;
      }

      Matcher macM = macPat.matcher(line);
      // Once a section has stored a MAC, later MAC lines fall through to the colon check below. A
      // MAC met before any known display name is stored under a null key.
      if (macM.find() && !collected) {
        String mac = macM.group(0);
        adapters.put(header, mac);
        collected = true;
        continue;
      }

      int colon = line.indexOf(':');
      if (colon != -1) {
        // For example "   Description . . . : Adapter One" yields "Adapter One", which is kept
        // only if some interface reports exactly that display name.
        String displayName = line.substring(colon + 1).trim();
        if (displayNamesUnordered.contains(displayName)) {
          header = displayName;
        }
      }

    }
    return adapters;
  }

  static Set listDisplayNames() throws SocketException {
    return collectDisplayNames();
  }

  private static Set collectDisplayNames() throws SocketException {
      Set names = new HashSet();
      Enumeration e = NetworkInterface.getNetworkInterfaces();
      // A null enumeration gives an empty set, so no line can set a section name.
      if (e != null) {
          while (e.hasMoreElements()) {
              NetworkInterface i = (NetworkInterface) e.nextElement();
              names.add(i.getDisplayName());
          }
      }
      return names;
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
