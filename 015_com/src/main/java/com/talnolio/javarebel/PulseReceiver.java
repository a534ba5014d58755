/*
 * Listens on one multicast socket for pulses from other installations. run reads datagrams until
 * the socket closes. handlePacket checks the checksum, unpacks the three fields, and ignores
 * pulses from another collection, from this installation's own id or from a hardware address found
 * on a local interface. Any other pulse with the same collection id is logged and shown as an IDE
 * notification. The plugin config is then deactivated, error reporting is shut down and every
 * registered socket is closed.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Receiver thread listens on a multicast socket for other pulses on the network.
 */
public class PulseReceiver implements Runnable {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("mc");

  private final MulticastRegistry registry;
  private final MulticastSocket socket;

  public PulseReceiver(MulticastRegistry registry, MulticastSocket socket) {
    this.registry = registry;
    this.socket = socket;
  }

  public void run() {
    while (!this.socket.isClosed()) {
      DatagramPacket packet = null;
      try {
        // A fresh 1000-byte buffer is used each time; the socket cuts any longer datagram to 1000
        // bytes.
        packet = new DatagramPacket(new byte[1000], 1000);
        this.socket.receive(packet);

        handlePacket(packet);
      } catch (IOException e) {
        // A receive error closes this socket and drops it from the registry, which ends the loop;
        // the maintainer's next pass can then open a new socket for the interface.
        this.socket.close();
        this.registry.removeSocket(this.socket);
        logger.error(e);
      }
    }
  }

  private void handlePacket(DatagramPacket packet) {
    // Wraps the whole 1000-byte array, not just the received length, so only the length prefixes
    // bound what is read.
    ByteBuffer buffer = ByteBuffer.wrap(packet.getData());

    if (buffer.remaining() < 8) {
      return;
    }
    long checksum = buffer.getLong();

    byte[] messageBytes = readLengthPrefixed(buffer);
    if (messageBytes == null) {
      return;
    }

    // verify that the checksum is good
    if (checksum != NetworkHelper.crc32(messageBytes)) {
      return;
    }

    // unpack buffer as message
    buffer = ByteBuffer.wrap(messageBytes);

    byte[] interfaceAddress = readLengthPrefixed(buffer);
    if (interfaceAddress == null) {
      return;
    }

    byte[] collectionIdBytes = readLengthPrefixed(buffer);
    if (collectionIdBytes == null) {
      return;
    }
    String collectionId = new String(collectionIdBytes, Charset.forName("UTF-8"));

    byte[] clientIdBytes = readLengthPrefixed(buffer);
    if (clientIdBytes == null) {
      return;
    }

    String interfaceDescription = NetworkHelper.toHexString(interfaceAddress) + " " + packet.getAddress();

    // do not handle messages for other collections
    if (!collectionId.equals(ErrorReporter2.getLicenseInfo().getCollectionId())) {
      logger.debug("result 4 from " + interfaceDescription);
      return;
    }

    // 1) same client id: ignore
    if (Arrays.equals(clientIdBytes, AuthTokenStore.getInstallationGuidBytes())) {
      logger.debug("result 1 from " + interfaceDescription);
      return;
    }

    // 2) for any network interface with same MAC: ignore
    for (NetworkInterface ni : NetworkHelper.getUsableInterfaces()) {
      try {
        if (Arrays.equals(NetworkInterfaceProperties.getHardwareAddress(ni), interfaceAddress)) {
          logger.debug("result 2 from " + interfaceDescription);
          return;
        }
      } catch (SocketException e) {
        logger.debug("result 3 from " + interfaceDescription);
        return;
      }
    }

    logger.debug("result 5 from " + interfaceDescription);

    // 3) pulse from another machine with the same collection id
    String notificationTitle = decodeTemplate("UmVsb2FkaW5nIGRpc2FibGVk", null);

    String logMessage =
            decodeTemplate("TGljZW5zZSBjb25mbGljdC4gTGljZW5zZSBhbHJlYWR5IHVzZWQgb24ge30gW3t9XQ==",
                    new String[]{String.valueOf(packet.getAddress()), NetworkHelper.toHexString(interfaceAddress)});

    String IDENotificationMessage = decodeTemplate("TGljZW5zZSBjb25mbGljdC4gTGljZW5zZSBhbHJlYWR5IHVzZWQgb24ge30=",
            new String[]{String.valueOf(packet.getAddress())});

    logger.errorEcho(logMessage);
    IDENotificationsFactory.getInstance().notify(notificationTitle, IDENotificationMessage,
            IDENotificationLevel.WARN, IDENotificationType.LICENSING_ERROR);

    logger.errorEcho(new String(StringCodec.decode("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh")));
    logger.errorEcho(new String(StringCodec.decode("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh")));
    logger.errorEcho(new String(StringCodec.decode("ISEgVGhpcyBsaWNlbnNlIGlzIGJlaW5nIHVzZWQgZWxzZXdoZXJlLCBKUmViZWwgaGFzIGJlZW4gZGlzYWJsZWQhICEh")));
    logger.errorEcho(new String(StringCodec.decode("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh")));
    logger.errorEcho(new String(StringCodec.decode("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh")));

    PluginConfig.deactivate();
    ErrorReporter2.getInstance().shutdown();
    // close all sockets
    for (MulticastSocket socket : this.registry.getSockets()) {
      socket.close();
      registry.removeSocket(socket);
    }
  }

  // reads an int length followed by that many bytes, or returns null if the buffer does not hold them
  private static byte[] readLengthPrefixed(ByteBuffer buffer) {
    // Returns null when fewer than four bytes remain, or when the length is negative or exceeds
    // what remains. A length of 20 with 12 bytes left is rejected, so a malformed packet never
    // reads past its buffer.
    if (buffer.remaining() < 4) {
      return null;
    }
    int length = buffer.getInt();
    if (length < 0 || length > buffer.remaining()) {
      return null;
    }
    byte[] bytes = new byte[length];
    buffer.get(bytes);
    return bytes;
  }

  // replaces each "{}" in the decoded template with the next value
  private String decodeTemplate(String templateEncoded, String[] values) {
    String resultErrorTemplate = "{}";
    String resultLogMessage = new String(StringCodec.decode(templateEncoded));
    if (values != null) {
      for (String value : values) {
        // Placeholders are filled from left to right. Values beyond the last placeholder are
        // ignored, and unfilled placeholders stay as "{}".
        int indexOf = resultLogMessage.indexOf(resultErrorTemplate);
        if (indexOf < 0) {
          break;
        }
        String messageBeginning = resultLogMessage.substring(0, indexOf);
        String messageEnding = resultLogMessage.substring(indexOf + resultErrorTemplate.length());
        resultLogMessage = messageBeginning + value + messageEnding;
      }
    }
    return resultLogMessage;
  }
}
