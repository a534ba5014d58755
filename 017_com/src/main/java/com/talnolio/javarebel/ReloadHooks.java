/*
 * Keeps one multicast socket per active network interface, each joined to a fixed group and port
 * and served by its own receiver thread. Over these sockets it sends and receives checksummed
 * announcements of a MAC address, a version and a stored key. start launches the refresher and
 * sender threads, requestRefresh wakes the sender through the shared lock and notified flag, and
 * incoming packets arrive through receivePacket. A packet that passes the checksum, carries the
 * same version and comes neither from this key nor from a local interface triggers the following
 * sequence: an error banner is logged, the restart request is cleared, tracking is sent and every
 * socket is closed.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.CRC32;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Multicast announcements of this installation over the active network interfaces.
 */
public class ReloadHooks {

  /**
   * Multicast time-to-live: announcements may cross up to 32 router hops.
   */
  private static final int TTL = 32;
  
  private static final int PORT = 32311;
  
  private static final InetAddress groupAddress;
  
  private static final Logger logger = LoggerFactory.getLogger("mc");
  
  static {
    InetAddress tmp;
    try {
      // If the name fails to resolve, groupAddress stays null.
      tmp = InetAddress.getByName("239.194.049.099");
    } catch (UnknownHostException e1) {
      tmp = null;
    }
    groupAddress = tmp;
  }
  
  private static final Object lock = new Object();
  /**
   * Set under lock by requestRefresh and reset by BroadcastSender before each wait, so one
   * accepted request yields one send round.
   */
  private static volatile boolean notified = false;
  
  /**
   * Open sockets, one per joined interface, shared by the sender, receivers and refresh; iterating
   * a synchronized set requires holding its own monitor.
   */
  private static final Collection sockets = Collections.synchronizedSet(new HashSet());

  private static volatile boolean started = false;

  /**
   * Time of the last accepted requestRefresh call in milliseconds; zero lets the first call
   * through.
   */
  private static long lastNotifyTime = 0;
  
  /**
   * Starts the listening and announcing threads once, on Java versions above 1.5.
   */
  public static synchronized void start() {
    if (!started) {
      // Only the first three characters are parsed, e.g. 1.6.0_45 gives 1.6, which passes; an
      // unparsable prefix skips thread startup.
      String jreVersion = System.getProperty("java.version");
      try {
        double version = Double.parseDouble(jreVersion.substring(0, 3));
        if (version > 1.5) {
          refreshInterfaces();
          Thread periodicRefresher = new Thread(new PeriodicRefresher(null));
          periodicRefresher.setDaemon(true);
          periodicRefresher.start();
          Thread broadcastSender = new Thread(new BroadcastSender(null));
          broadcastSender.setDaemon(true);
          broadcastSender.start();
        }
      } catch (NumberFormatException e) {
        //Ignore an unparsable java.version
      }

      // Set even when no threads were started, so later calls never retry.
      started = true;
    }
  }
  
  /**
   * Wakes up the announcement sender, at most once every 60 seconds.
   */
  public static synchronized void requestRefresh() {
    // Throttle: a call at 100000 ms after one accepted at 50000 ms is ignored, since 40000 is not
    // above 50000.
    if (System.currentTimeMillis() - 60000 > lastNotifyTime) {
      synchronized (lock) {
        notified = true;
        lock.notifyAll();
      }
      // The timestamp moves only when a notification was actually sent.
      lastNotifyTime = System.currentTimeMillis();
    }
  }

  /**
   * Layout is an 8-byte CRC32, a 4-byte length, then a payload of three length-prefixed fields:
   * MAC, UTF-8 version and key bytes. A read past the buffer or a negative length throws, and the
   * outer catch swallows it.
   */
  private static void processPacket(DatagramPacket dp) {
    try {
      ByteBuffer packetBuf = ByteBuffer.wrap(dp.getData());
      long checksum = packetBuf.getLong();
      byte[] json = new byte[packetBuf.getInt()];
      packetBuf.get(json);
      // A checksum mismatch drops the packet silently.
      if (checksum != crc32(json))
        return;
      ByteBuffer jsonBuf = ByteBuffer.wrap(json);
      byte[] mac = new byte[jsonBuf.getInt()];
      jsonBuf.get(mac);
      String version;
      try {
        byte[] versionBytes = new byte[jsonBuf.getInt()];
        jsonBuf.get(versionBytes);
        version = new String(versionBytes, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new RuntimeException(e);
      }
      byte[] hashedKey = new byte[jsonBuf.getInt()];
      jsonBuf.get(hashedKey);
      // Announcements from a different version are ignored.
      if (!version.equals(Licensing2.getLicense2().getVersion()))
        return;
      if (Hashes.matches(hashedKey, StringStore.getBytes("jr_installation_guid"))) {
        //Never suicide on notifications from self
        return;
      }
      // A MAC match on any local interface marks the packet as one of ours; failing to read a MAC
      // also drops it.
      for (NetworkInterface iface : (Collection<NetworkInterface>) getActiveInterfaces()) {
        try {
          if (Hashes.matches(NetworkInterfaces.getHardwareAddress(iface), mac)) {
            //Never suicide on notifications from own interfaces
            return;
          }
        } catch (SocketException e) {
          return;
        }
      }

      logger.errorEcho(new String(Base64.decode("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh")));
      logger.errorEcho(new String(Base64.decode("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh")));
      logger.errorEcho(new String(Base64.decode("ISEgVGhpcyBsaWNlbnNlIGlzIGJlaW5nIHVzZWQgZWxzZXdoZXJlLCBKUmViZWwgaGFzIGJlZW4gZGlzYWJsZWQhICEh")));
      logger.errorEcho(new String(Base64.decode("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh")));
      logger.errorEcho(new String(Base64.decode("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh")));

      // Clearing the restart request makes later refreshInterfaces calls do nothing, and closing
      // each socket ends its SocketReceiver loop.
      RebelEnvironment.clearRestartRequest();
      RebelMessaging.sendTrack();

      for (Iterator it = sockets.iterator(); it.hasNext(); ) {
        MulticastSocket socket = (MulticastSocket)it.next();
        socket.close();
      }
      sockets.clear();
    } catch (Throwable ignore) {
      //Malformed packets are ignored
    }
  }

  /**
   * Builds the layout processPacket reads: length-prefixed MAC, version and key form the payload,
   * and then its CRC32 as a long and its length as an int are prepended. The 4-byte buffer is
   * cleared and reused for each length, so a 6-byte MAC starts the payload with 00 00 00 06 in
   * big-endian order.
   */
  private static void sendAnnouncement(MulticastSocket socket, String version) throws IOException {
    ByteArrayOutputStream jsonOut = new ByteArrayOutputStream();
    ByteBuffer int_buffer = ByteBuffer.allocate(4);
    byte[] mac = NetworkInterfaces.getHardwareAddress(socket.getNetworkInterface());
    try {
      int_buffer.putInt(mac.length);
      jsonOut.write(int_buffer.array());
      jsonOut.write(mac);
      int_buffer.clear();
      byte[] versionBytes = version.getBytes("UTF-8");
      int_buffer.putInt(versionBytes.length);
      jsonOut.write(int_buffer.array());
      jsonOut.write(versionBytes);
      int_buffer.clear();
      byte[] hashedKey = StringStore.getBytes("jr_installation_guid");
      int_buffer.putInt(hashedKey.length);
      jsonOut.write(int_buffer.array());
      jsonOut.write(hashedKey);
    } catch (IOException e) {
      //should never happen
      throw new RuntimeException(e);
    }
    byte[] json = jsonOut.toByteArray();

    ByteBuffer long_buffer = ByteBuffer.allocate(8);
    long_buffer.putLong(crc32(json));
    // The stream is emptied and reused to assemble the final packet.
    jsonOut.reset();
    jsonOut.write(long_buffer.array());
    int_buffer.clear();
    int_buffer.putInt(json.length);
    jsonOut.write(int_buffer.array());
    jsonOut.write(json);
    byte[] packet = jsonOut.toByteArray();

    socket.send(new DatagramPacket(packet,
                                   packet.length,
                                   groupAddress,
                                   PORT));
  }

  /**
   * Does nothing unless a restart is requested. Otherwise it joins the group on each active
   * interface without a socket. It then closes and removes sockets whose interface is no longer
   * active or cannot be read.
   */
  private static void refreshInterfaces() {
    if (RebelEnvironment.isRestartRequested()) {
      Collection availableInterfaces = getActiveInterfaces();
      for (Iterator it = availableInterfaces.iterator(); it.hasNext(); ) {
        NetworkInterface iface = (NetworkInterface)it.next();
        if (!isJoined(iface)) {
          joinGroup(iface, groupAddress);
        }
      }
      synchronized (sockets) {
        for (Iterator it = sockets.iterator(); it.hasNext(); ) {
          MulticastSocket socket = (MulticastSocket)it.next();
          try {
            if (!availableInterfaces.contains(socket.getNetworkInterface())) {
              socket.close();
              it.remove();
            }
          } catch (SocketException e) {
            socket.close();
            it.remove();
          }
        }
      }
    }
  }

  /**
   * On success the socket is registered and gets its own daemon receiver. On failure a partly set
   * up socket is closed and the interface stays unjoined until the next refresh.
   */
  private static void joinGroup(NetworkInterface iface, InetAddress group) {
    MulticastSocket socket = null;
    try {
      socket = new MulticastSocket(PORT);
      socket.setTimeToLive(TTL);
      socket.setNetworkInterface(iface);
      socket.joinGroup(group);
      sockets.add(socket);

      Thread socketReceiver = new Thread(new SocketReceiver(socket, null));
      socketReceiver.setDaemon(true);
      socketReceiver.start();
    } catch (IOException e) {
      if (socket != null) {
        socket.close();
      }
      return;
    }
  }

  /**
   * A socket whose interface cannot be read is removed from the set but not closed here.
   */
  private static boolean isJoined(NetworkInterface iface) {
    synchronized (sockets) {
      for (Iterator it = sockets.iterator(); it.hasNext(); ) {
        try {
          MulticastSocket socket = (MulticastSocket)it.next();
          if (iface.equals(socket.getNetworkInterface())) {
            return true;
          }
        } catch (SocketException e) {
          it.remove();
        }
      }
      return false;
    }
  }

  /**
   * Keeps interfaces that are up, non-loopback, non-virtual, multicast-capable and have a hardware
   * address. An interface whose query throws SocketException is skipped, and a failure listing
   * interfaces yields an empty set.
   */
  private static Collection getActiveInterfaces() {
    Collection availableInterfaces = new HashSet();
    try {
      for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
        NetworkInterface iface = (NetworkInterface)ifaces.nextElement();
        try {
          if (!NetworkInterfaces.isLoopback(iface)
              && NetworkInterfaces.isUp(iface)
              && !NetworkInterfaces.isVirtual(iface)
              && NetworkInterfaces.supportsMulticast(iface)
              && NetworkInterfaces.getHardwareAddress(iface) != null) {
            availableInterfaces.add(iface);
          }
        }
        catch (SocketException e) {
          continue;
        }
      }
    } catch (SocketException e) {
    }
    return availableInterfaces;
  }

  /**
   * The CRC32 value is unsigned 32-bit held in a long, so it compares directly with the long read
   * from a packet.
   */
  private static long crc32(byte[] arr) {
    CRC32 crc = new CRC32();
    crc.update(arr);
    return crc.getValue();
  }

  static void receivePacket(DatagramPacket dp) {
    processPacket(dp);
  }

  static Collection getSockets() {
    return sockets;
  }

  static void periodicRefresh() {
    refreshInterfaces();
  }

  static Object getLock() {
    return lock;
  }
  static boolean isNotified() {
    return notified;
  }

  /**
   * Returns the value just assigned.
   */
  static boolean setNotified(boolean value) {
    return notified = value;
  }

  static void sendTo(MulticastSocket socket, String version) throws IOException {
    sendAnnouncement(socket, version);
  }

}
