/*
 * Blocks requests the same way as its parent, but lets servlet requests from a local address pass
 * at once. The constructor resolves the name localhost to all of its addresses. If that lookup
 * fails, the set stays empty and every request is blocked.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.TreeSet;

class LocalhostExcludingBlockingRequestListener extends BlockingRequestListener {

  private final Set<String> localAddresses = new TreeSet<String>();

  LocalhostExcludingBlockingRequestListener() {
    try {
      InetAddress[] addresses = InetAddress.getAllByName("localhost");
      for (int i = 0; i < addresses.length; i++) {
        String localAddress = addresses[i].getHostAddress();
        localAddresses.add(localAddress);
      }
      RequestBlockingUtil.log.log("Local addresses: " + localAddresses);
    }
    catch (UnknownHostException e) {
      RequestBlockingUtil.log.error(e);
    }
  }

  public boolean rawRequest(Object request, Object response, Object chain) {
    Class c = request.getClass();
    // The match is by interface name through reflection, so the code works with both javax and
    // jakarta servlet requests without compiling against either. Only interfaces declared directly
    // on the request class are checked.
    if (classImplements(c, "javax.servlet.http.HttpServletRequest", "jakarta.servlet.http.HttpServletRequest")) {
      try {
        Method getRemoteHost = c.getMethod("getRemoteHost");
        String remoteHost = (String) getRemoteHost.invoke(request);
        if (remoteHost.indexOf('%') != -1) { // getRemoteHost may append things like "%0" to the string
          // For example, fe80::1%0 becomes fe80::1 before the set lookup.
          remoteHost = remoteHost.substring(0, remoteHost.indexOf('%'));
        }
        if (localAddresses.contains(remoteHost)) {
          RequestBlockingUtil.log.log("Got request from local host '" + remoteHost + "', excluding from request blocker.");
          return false;
        }
        RequestBlockingUtil.log.log("Got request from non-local host '" + remoteHost + "', blocking.");
      }
      catch (Exception e) {
        RequestBlockingUtil.log.error(e);
      }
    }
    return super.rawRequest(request, response, chain);
  }

  private boolean classImplements(Class<?> c, String name, String altName) {
    Class[] interfaces = c.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      String className = interfaces[i].getName();
      if (className.equals(name) || className.equals(altName)) {
        return true;
      }
    }
    return false;
  }
}
