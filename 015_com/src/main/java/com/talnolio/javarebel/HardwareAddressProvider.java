package com.talnolio.javarebel;

import java.net.NetworkInterface;

/**
 * Implementations vary by operating system.
 */
interface HardwareAddressProvider {
  
  /**
   * Get the network adapter address of the given interface.
   * 
   * @param ni A network interface to be checked.
   * 
   * @return An address or null if it could not be determined
   */
  public String getHardwareAddress(NetworkInterface ni) throws Exception;

}
