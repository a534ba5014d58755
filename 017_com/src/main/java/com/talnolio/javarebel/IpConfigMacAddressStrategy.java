/*
 * Resolves an interface's MAC by its display name, since the ipconfig table is keyed that way, and
 * returns null when the name is unknown.
 */
package com.talnolio.javarebel;

import java.net.NetworkInterface;

class IpConfigMacAddressStrategy implements MacAddressStrategy {

  private IpConfigMacAddressStrategy() {
  }

  public String getMacAddress(NetworkInterface i) {
    String macString = Eg.lookupMac(i.getDisplayName());
    return macString;
  }

  public String toString() {
    return "IpConfig";
  }
}
