/*
 * Sends this installation's pulse datagram on every registered multicast socket. requestPulse sets
 * a flag and wakes the dispatcher thread at most once per minute. run waits for that flag and
 * sends one pulse per socket. A pulse is an 8-byte checksum, a 4-byte length and three
 * length-prefixed fields: the hardware address, the UTF-8 collection id and the installation id.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class PulseDispatcher implements Runnable {

  // minimum time between two pulses
  private static final long PULSE_INTERVAL_MS = 60 * 1000;

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("mc");

  private final MulticastRegistry registry;

  /**
   * Guarded by this object's lock. requestPulse sets it and awaitRequest clears it, so several
   * requests made before a send collapse into one pulse.
   */
  private boolean pulseRequested = false;
  /**
   * Starts at zero, so the first request always passes the one-minute check.
   */
  private long lastPulseTime = 0;

  public PulseDispatcher(MulticastRegistry registry) {
    this.registry = registry;
  }

  public void run() {
    try {
      while (true) {
        awaitRequest();

        String collectionId = ErrorReporter2.getLicenseInfo().getCollectionId();
        sendPulses(collectionId);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private synchronized void awaitRequest() throws InterruptedException {
    while (!pulseRequested) {
      wait();
    }

    pulseRequested = false;
  }

  public synchronized void requestPulse() {
    // The time is recorded when a request is accepted, not when the pulse is sent. A request made
    // 30 s after an accepted one is dropped, not deferred.
    if (System.currentTimeMillis() - PULSE_INTERVAL_MS > lastPulseTime) {
      pulseRequested = true;
      lastPulseTime = System.currentTimeMillis();
      notifyAll();
    }
  }

  private void sendPulses(String collectionId) {
    // send pulses on all sockets
    for (MulticastSocket socket : this.registry.getSockets()) {
      try {
        sendPulse(socket, collectionId);
      } catch (IOException e) {
        // Only the failing socket is closed and dropped; the loop goes on to the remaining
        // sockets.
        socket.close();
        this.registry.removeSocket(socket);
        logger.error(e);
      }
    }
  }

  private void sendPulse(MulticastSocket socket, String collectionId) throws IOException {
    NetworkInterface ni = NetworkHelper.getNetworkInterface(socket);
    if (ni == null) {
      // no network interface for this socket, skip it in this pulse round
      return;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ByteBuffer buffer = ByteBuffer.allocate(4);

    // 1) prepare the message

    // interface address
    byte[] interfaceAddress = NetworkInterfaceProperties.getHardwareAddress(ni);
    // Lengths are big-endian ints, which is ByteBuffer's default order, and PulseReceiver reads
    // them back the same way.
    buffer.putInt(interfaceAddress.length);
    baos.write(buffer.array());
    baos.write(interfaceAddress);
    buffer.clear();

    // collection id
    byte[] collectionIdBytes = collectionId.getBytes("UTF-8");
    buffer.putInt(collectionIdBytes.length);
    baos.write(buffer.array());
    baos.write(collectionIdBytes);
    buffer.clear();

    // client id
    byte[] clientIdBytes = AuthTokenStore.getInstallationGuidBytes();
    buffer.putInt(clientIdBytes.length);
    baos.write(buffer.array());
    baos.write(clientIdBytes);

    // 2) write the checksum and message to the stream
    byte[] message = baos.toByteArray();

    // checksum
    ByteBuffer checksum = ByteBuffer.allocate(8);
    // The CRC32 covers only the message, not the header. For example, a 6-byte address, a 10-byte
    // id and a 16-byte client id give a 44-byte message and 8+4+44 = 56 bytes in all.
    checksum.putLong(NetworkHelper.crc32(message));
    baos.reset();
    baos.write(checksum.array());

    // number of bytes in the message
    buffer.clear();
    buffer.putInt(message.length);
    baos.write(buffer.array());

    // write the message to the stream
    baos.write(message);

    // 3) prepare byte array
    byte[] data = baos.toByteArray();

    String interfaceDescription = NetworkHelper.toHexString(interfaceAddress);

    // 4) send IPv4
    if (NetworkHelper.hasAddressOfType(ni, Inet4Address.class)) {
      logger.debug("pulse4 on " + interfaceDescription);
      sendPacket(socket, data, this.registry.getIpv4Group());
    }

    // 5) send IPv6
    if (NetworkHelper.hasAddressOfType(ni, Inet6Address.class)) {
      logger.debug("pulse6 on " + interfaceDescription);
      sendPacket(socket, data, this.registry.getIpv6Group());
    }
  }

  private void sendPacket(MulticastSocket socket, byte[] data, InetAddress to) throws IOException {
    socket.send(new DatagramPacket(data, data.length, to, this.registry.getPort()));
  }
}
