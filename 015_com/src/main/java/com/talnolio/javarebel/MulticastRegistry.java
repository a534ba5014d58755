/*
 * Singleton holding the multicast sockets, the fixed port and the resolved IPv4 and IPv6 group
 * addresses shared by the maintainer, the dispatcher and the receivers. start launches the
 * maintainer and dispatcher threads once. Sockets are added and removed under the registry's lock,
 * and readers get a snapshot copy.
 */
package com.talnolio.javarebel;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Keeps a list of multicast sockets that are active.
 */
public class MulticastRegistry {

  /**
   * Volatile, and assigned only inside the synchronized getInstance, so every caller gets the same
   * registry.
   */
  private volatile static MulticastRegistry instance;

  private static final int PORT = 32311;

  private static final String IPV4_GROUP = "239.194.049.099"; // 239 = administratively scoped multicast range

  private static final String IPV6_GROUP = "ff05::0239:0194:0049:0099"; // ff05 is the site-local multicast prefix

  /**
   * The set of multicast sockets we're currently listening to. Every socket
   * must be bound to a different NIC.
   */
  private final Set<MulticastSocket> sockets = new HashSet<MulticastSocket>();

  private final PulseDispatcher pulseDispatcher;

  private final MulticastMaintainer maintainer;

  /**
   * Resolved while the instance is built, so a resolution failure surfaces as a RuntimeException
   * from the constructor.
   */
  private final InetAddress ipv4Group = resolveAddress(IPV4_GROUP);

  private final InetAddress ipv6Group = resolveAddress(IPV6_GROUP);

  private boolean started = false;

  public static synchronized MulticastRegistry getInstance() {
    if (instance == null) {
      instance = new MulticastRegistry();
    }
    return instance;
  }

  private MulticastRegistry() {
    pulseDispatcher = new PulseDispatcher(this);
    maintainer = new MulticastMaintainer(this);
  }

  private InetAddress resolveAddress(String ip) {
    try {
      return InetAddress.getByName(ip);
    } catch (UnknownHostException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns a read-only copy, so callers may close and remove sockets while iterating over it.
   */
  public synchronized Set<MulticastSocket> getSockets() {
    return Collections.unmodifiableSet(new HashSet<MulticastSocket>(sockets));
  }

  public synchronized void addSocket(MulticastSocket socket) {
    sockets.add(socket);
  }

  public synchronized void removeSocket(MulticastSocket socket) {
    sockets.remove(socket);
  }

  public InetAddress getIpv4Group() {
    return ipv4Group;
  }

  public InetAddress getIpv6Group() {
    return ipv6Group;
  }

  public int getPort() {
    return PORT;
  }

  /**
   * Start the pulse worker threads.
   */
  public void start() {
    // The flag is set before the Java check, so a second call returns early even if the first call
    // started no threads.
    synchronized (this) {
      if (started) {
        return;
      }
      started = true;
    }

    // requires Java 5
    if (!EnvironmentUtil.hasJava5()) {
      return;
    }

    Thread maintainerThread = new Thread(this.maintainer, "rebel-mc-maintainer");
    maintainerThread.setDaemon(true);
    maintainerThread.start();

    Thread dispatcherThread = new Thread(this.pulseDispatcher, "rebel-mc-dispatcher");
    dispatcherThread.setDaemon(true);
    dispatcherThread.start();
  }

  /**
   * Requests a pulse from the pulse dispatcher.
   */
  public void stop() {
    // Only asks the dispatcher for a pulse, which the dispatcher rate-limits; no thread is stopped
    // and no socket is closed here.
    pulseDispatcher.requestPulse();
  }

}
