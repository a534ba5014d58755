/*
 * Resolves an interface's MAC by its short name in the name-keyed table built from ifconfig
 * output, and returns null when the name is unknown.
 */
package com.talnolio.javarebel;

import java.net.NetworkInterface;

class IfConfigMacAddressStrategy implements MacAddressStrategy {

  private IfConfigMacAddressStrategy() {
  }

  public String getMacAddress(NetworkInterface i) {
    String macString = Ee.lookupMac(i.getName());
    return macString;
  }

  public String toString() {
    return "IfConfig";
  }
}
