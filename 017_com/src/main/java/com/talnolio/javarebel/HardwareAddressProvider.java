/*
 * Strategy for reading the hardware address of one network interface.
 */
package com.talnolio.javarebel;

import java.net.NetworkInterface;

interface HardwareAddressProvider {
  
  String getHardwareAddress(NetworkInterface ni) throws Exception;

}
