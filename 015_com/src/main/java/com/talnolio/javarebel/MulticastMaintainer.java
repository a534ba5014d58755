/*
 * Keeps the multicast registry in step with the machine's usable network interfaces. run hands a
 * MaintainerLoop to the security controller, which calls maintain once a minute. Each pass opens a
 * socket on every usable interface that has none, and closes and drops each registered socket
 * whose interface is no longer usable. Each new socket joins the IPv4 group, the IPv6 group or
 * both, to match the interface's addresses, and gets its own daemon PulseReceiver thread.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Set;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

/**
 * Keeps the registry synchronized in case of:
 * <ul>
 *   <li>NIC appearing</li>
 *   <li>NIC disappearing</li>
 * </ul>
 */
public class MulticastMaintainer implements Runnable {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("mc");

  private static final long REFRESH_INTERVAL_MS = 60000;

  private final MulticastRegistry registry;

  public MulticastMaintainer(MulticastRegistry registry) {
    this.registry = registry;
  }

  public void run() {
    SecurityController.doWithoutSecurityManager(new MaintainerLoop(this));
  }

  void maintain() {
    // When multicast is disabled, the pass does nothing and any sockets already open stay as they
    // are.
    if (!ConfigSettings.isMulticastEnabled()) {
      return;
    }

    Set<NetworkInterface> usableInterfaces = NetworkHelper.getUsableInterfaces();

    // join all interfaces we're not listening to
    for (NetworkInterface ni : usableInterfaces) {
      if (!isJoined(ni)) {
        joinInterface(ni);
      }
    }

    // close all sockets whose interface is no longer usable
    for (MulticastSocket socket : this.registry.getSockets()) {
      // getSockets returns a copy, so removing sockets here does not disturb the loop.
      if (!usableInterfaces.contains(NetworkHelper.getNetworkInterface(socket))) {
        // usability of interface has changed
        socket.close();
        registry.removeSocket(socket);
      }
    }
  }

  private boolean isJoined(NetworkInterface ni) {
    for (MulticastSocket socket : this.registry.getSockets()) {
      if (ni.equals(NetworkHelper.getNetworkInterface(socket))) {
        return true;
      }
    }
    return false;
  }

  private void joinInterface(NetworkInterface ni) {
    // An interface with no addresses gets no socket, so it is tried again on the next pass.
    if (!ni.getInetAddresses().hasMoreElements()) {
      return;
    }

    MulticastSocket socket = null;
    try {
      socket = new MulticastSocket(this.registry.getPort());
      socket.setTimeToLive(32);
      socket.setNetworkInterface(ni);
      if (NetworkHelper.hasAddressOfType(ni, Inet4Address.class)) {
        socket.joinGroup(this.registry.getIpv4Group());
        logger.debug("joined group4 on " + NetworkHelper.getMacAddress(ni));
      }
      if (NetworkHelper.hasAddressOfType(ni, Inet6Address.class)) {
        socket.joinGroup(this.registry.getIpv6Group());
        logger.debug("joined group6 on " + NetworkHelper.getMacAddress(ni));
      }
      // Registered only after the joins succeed, so isJoined finds this interface on later passes.
      registry.addSocket(socket);

      PulseReceiver handler = new PulseReceiver(registry, socket);
      Thread t = new Thread(handler, "rebel-mc-rec-" + System.identityHashCode(ni));
      t.setDaemon(true);
      t.start();
    } catch (IOException e) {
      // On failure the half-set-up socket is closed and never registered, so the next pass retries
      // this interface.
      logger.error(e);
      if (socket != null) {
        socket.close();
      }
    }
  }
}
