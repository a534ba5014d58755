/*
 * Finds local IPv4 addresses and the MAC addresses behind them. listLocalIpv4Addresses first adds
 * the address InetAddress.getLocalHost reports, when it is a non-loopback IPv4 address. It then
 * adds one IPv4 address per interface, visiting interfaces whose names start with eth or en in
 * sorted order before the rest, and getLocalIpv4Address returns the head of that list. An
 * interface contributes an address only if getMacAddress finds a MAC for it.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Ei {
  
  private static final Logger log = LoggerFactory.getLogger(loadClass("com.talnolio.javarebel.Ei"));
  
  /**
   * Cached Inet4Address class, loaded on first use by findIpv4Address.
   */
  static Class inet4AddressClass; 
    
  /**
   * Returns the first local IPv4 address or null if none was found.
   */
  public static Inet4Address getLocalIpv4Address() throws SocketException{
    List addresses = listLocalIpv4Addresses();
    return addresses.isEmpty() ? null : (Inet4Address)addresses.get(0);
  }
  
  /**
   * Returns list of local IPv4 addresses of type Inet4Address
   */
  public static List listLocalIpv4Addresses() throws SocketException {
    List addresses = new ArrayList();
    try {
        InetAddress addr = InetAddress.getLocalHost();
        if(!addr.isLoopbackAddress()){
          byte addrBytes[] = addr.getAddress();
          if(addrBytes.length == 4 && addr instanceof Inet4Address){
            addresses.add(addr);
          }
        }
    } catch (Exception e) {}
    
    // then the addresses of the network interfaces
    for (NetworkInterface netInterface : (List<NetworkInterface>) listInterfacesInOrder()) {
      Inet4Address ipv4Addr = findIpv4Address(netInterface);
      if(ipv4Addr != null) addresses.add(ipv4Addr);
    }
    return addresses;
  }
  
  public static List listInterfacesInOrder()  throws SocketException {
    List orderedInterfaces = new ArrayList();
    // The TreeMap sorts these by name: eth1, en0 and enp3s0 come out as en0, enp3s0, eth1. Other
    // interfaces keep the enumeration order.
    Map ethInterfaces = new TreeMap();
    List other            = new ArrayList();
    Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
    if(netInterfaces != null) {
      while(netInterfaces.hasMoreElements()){
        NetworkInterface iface = (NetworkInterface) netInterfaces.nextElement();
        String name = iface.getName();
        if (isEthernetName(name)) {
          ethInterfaces.put(name, iface);
        }
        else {
          other.add(iface);
        }
      }
    }

    orderedInterfaces.addAll(ethInterfaces.values());
    orderedInterfaces.addAll(other);
    return orderedInterfaces;
  }

  private static boolean isEthernetName(String name) {
    // The check ignores case, but the sort uses the name as given.
    String lower = name.toLowerCase();
    return lower.startsWith("eth") || lower.startsWith("en");
  }

  private static Inet4Address findIpv4Address(NetworkInterface netInterface) {
    Enumeration inetAddresses = netInterface.getInetAddresses();
    while(inetAddresses.hasMoreElements()){
      InetAddress addr = (InetAddress) inetAddresses.nextElement();

      // Returns the interface's first IPv4 address, but only if the interface has a MAC; that
      // check is repeated for each address, and a null MAC means no address is returned.
      if (( inet4AddressClass != null ? inet4AddressClass 
              : (inet4AddressClass = loadClass("java.net.Inet4Address")) )
            .isAssignableFrom(addr.getClass())
           && (getMacAddress(netInterface) != null)) {
        return (Inet4Address) addr; // found
      }
    }
    
    return null;
  }
  
  public static String getMacAddress(NetworkInterface i) {
    return i == null ? null : MacAddress.getHardwareAddress(i);
  }
  
  /**
   * Returns MAC address for this inet address if possible
   */
  public static String getMacAddress(InetAddress addr){
    return getMacAddress(findInterface(addr));
  }

  /**
   * Finds NetworkInterface that contains this inet address.
   */
  private static NetworkInterface findInterface(InetAddress inetAddr) {
    try {
      // A null address or a SocketException yields null, so getMacAddress(InetAddress) then
      // returns null too.
      return inetAddr == null ? null : NetworkInterface.getByInetAddress(inetAddr);
    }
    catch (SocketException e) {
      log.debug("Error occurred:", e);
      return null;
    }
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

}
