/*
 * One way to obtain a MAC string for an interface; a lookup may return null or throw.
 */
package com.talnolio.javarebel;

import java.net.NetworkInterface;

interface MacAddressStrategy {

  String getMacAddress(NetworkInterface networkInterface) throws Exception;

}
