package com.talnolio.javarebel;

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

public class LicenseBroadcaster {
	static final Collection<MulticastSocket> sockets = Collections.synchronizedSet(new HashSet<MulticastSocket>());
	private static final InetAddress multicastAddress;
	private static final int port = 32311;
	private static volatile boolean started = false;
	private static final long throttleMillis = 60000L;
	private static long lastNotifyTime = 0L;
	private static final Logger log = LoggerFactory.getLogger("mc");
	private static final boolean disabled = false;

	static {
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName("239.194.049.099");
		}
		catch (UnknownHostException ex) {}
		multicastAddress = addr;
	}

	public static synchronized void start() {
		if (!started) {
			String versionString = System.getProperty("java.version");
			try {
				if (Double.parseDouble(versionString.substring(0, 3)) > 1.5) {
					refreshSockets();
					Thread refreshTask = new Thread(new PeriodicRefreshTask());
					refreshTask.setDaemon(true);
					refreshTask.start();
					Thread broadcastTask = new Thread(new BroadcastTask());
					broadcastTask.setDaemon(true);
					broadcastTask.start();
				}
			}
			catch (NumberFormatException ex) {}
			started = true;
		}
	}

	public static synchronized void requestBroadcast() {
		if (disabled)
			return;
		if (System.currentTimeMillis() - throttleMillis > lastNotifyTime) {
			synchronized (lock) {
				notifyPending = true;
				lock.notifyAll();
			}
			lastNotifyTime = System.currentTimeMillis();
		}
	}

	/**
	* Parses packets received from the socket. A packet holds a CRC32 checksum (long), the length of the data (int)
	* and the data. The data holds the sender's hardware address, the sender's version and the sender's installation
	* GUID, each preceded by its length (int).
	*
	* If the version matches ours but the GUID and the hardware address belong to another installation, this
	* installation is deactivated and all sockets are closed.
	*/
	static void handlePacket(DatagramPacket packet) {
		try {
			ByteBuffer byteBuf = ByteBuffer.wrap(packet.getData());
			long checksum = byteBuf.getLong();
			int dataLength = byteBuf.getInt();
			byte[] data = new byte[dataLength];
			byteBuf.get(data);
			long computedChecksum = checksum(data);
			if (checksum != computedChecksum) {
				// checksum mismatch!
				return;
			}

			// parse data
			ByteBuffer dataBuff = ByteBuffer.wrap(data);

			int receiverAddressLength = dataBuff.getInt();
			byte[] receiverAddressBuff = new byte[receiverAddressLength];
			dataBuff.get(receiverAddressBuff);

			int senderVersionLength = dataBuff.getInt();
			String senderVersion;
			try {
				byte[] senderVersionBuff = new byte[senderVersionLength];
				dataBuff.get(senderVersionBuff);
				senderVersion = new String(senderVersionBuff, "UTF-8");
			}
			catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}

			int receiverGuidLength = dataBuff.getInt();
			byte[] receiverGuidBuff = new byte[receiverGuidLength];
			dataBuff.get(receiverGuidBuff);

			// check version
			String localVersion = RebelEnvironment.getInstance().getVersion();
			if (!senderVersion.equals(localVersion))
				return;

			// check GUID
			if (java.util.Arrays.equals(receiverGuidBuff, KeyValueStore.getBytes("jr_installation_guid")))
				return;

			// check MAC
			Collection<NetworkInterface> ifaces = getMulticastInterfaces();
			for (NetworkInterface iface : ifaces) {
				try {
					byte[] hardwareAddress = NetworkInterfaceUtil.getHardwareAddress(iface);
					if (java.util.Arrays.equals(hardwareAddress, receiverAddressBuff))
						return;
				}
				catch (SocketException ex) {
					return;
				}
			}
			String encodedLine1 = "ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh";
			log.errorEcho(new String(StringTable.decode(encodedLine1)));
			String encodedLine2 = "ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh";
			log.errorEcho(new String(StringTable.decode(encodedLine2)));
			String encodedLine3 = "ISEgVGhpcyBsaWNlbnNlIGlzIGJlaW5nIHVzZWQgZWxzZXdoZXJlLCBKUmViZWwgaGFzIGJlZW4gZGlzYWJsZWQhICEh";
			log.errorEcho(new String(StringTable.decode(encodedLine3)));
			String encodedLine4 = "ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh";
			log.errorEcho(new String(StringTable.decode(encodedLine4)));
			String encodedLine5 = "ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh";
			log.errorEcho(new String(StringTable.decode(encodedLine5)));
			RebelConfig.deactivate();
			Messaging.sendHeartbeat();
			for (MulticastSocket socket : sockets) {
				socket.close();
			}
			sockets.clear();
		}
		catch (Throwable ex) {
			// ignore
		}
	}

	/**
	* Sends announcement of this JRebel installation using {@link MulticastSocket#send(DatagramPacket)}. The packet
	* holds a CRC32 checksum (long), the length of the data (int) and the data. The data holds the hardware address of
	* the socket's interface, the version and the installation GUID, each preceded by its length (int).
	*
	* @param socket socket to be used to send the datagram packet
	* @param jrebelVersion sender version
	* @throws IOException on I/O errors
	*/
	static void sendAnnouncement(MulticastSocket socket, String jrebelVersion) throws IOException {
		ByteArrayOutputStream byteBuf = new ByteArrayOutputStream();
		ByteBuffer lengthBuffer = ByteBuffer.allocate(4);

		// packet data

		// addresses
		byte[] hardwareAddress = NetworkInterfaceUtil.getHardwareAddress(socket.getNetworkInterface());
		try {
			lengthBuffer.putInt(hardwareAddress.length);
			byteBuf.write(lengthBuffer.array());
			byteBuf.write(hardwareAddress);

			// version
			lengthBuffer.clear();
			byte[] senderVersionBuff = jrebelVersion.getBytes("UTF-8");
			lengthBuffer.putInt(senderVersionBuff.length);
			byteBuf.write(lengthBuffer.array());
			byteBuf.write(senderVersionBuff);

			// GUID
			lengthBuffer.clear();
			byte[] senderGuidBuff = KeyValueStore.getBytes("jr_installation_guid");
			lengthBuffer.putInt(senderGuidBuff.length);
			byteBuf.write(lengthBuffer.array());
			byteBuf.write(senderGuidBuff);
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		byte[] data = byteBuf.toByteArray();
		// checksum
		ByteBuffer checksumBuffer = ByteBuffer.allocate(8);
		checksumBuffer.putLong(checksum(data));
		byteBuf.reset();
		byteBuf.write(checksumBuffer.array());

		// length
		lengthBuffer.clear();
		lengthBuffer.putInt(data.length);
		byteBuf.write(lengthBuffer.array());

		// data
		byteBuf.write(data);

		byte[] packetData = byteBuf.toByteArray();
		socket.send(new DatagramPacket(packetData, packetData.length, multicastAddress, 32311));
	}

	static void refreshSockets() {
		if (disabled || !RebelConfig.isActive())
			return;

		Collection<NetworkInterface> ifacesWithMulticast = getMulticastInterfaces();
		for (NetworkInterface iface : ifacesWithMulticast) {
			if (!hasSocketFor(iface)) {
				openSocket(iface, multicastAddress);
			}
		}
		synchronized (sockets) {
			for (Iterator<MulticastSocket> i = sockets.iterator(); i.hasNext();) {
				MulticastSocket socket = i.next();
				try {
					if (!ifacesWithMulticast.contains(socket.getNetworkInterface())) {
						socket.close();
						i.remove();
					}
				}
				catch (SocketException ex) {
					socket.close();
					i.remove();
				}
			}
		}
	}

	private static void openSocket(NetworkInterface iface, InetAddress multicastAddress) {
		try {
			MulticastSocket socket = new MulticastSocket(port);
			socket.setTimeToLive(32);
			socket.setNetworkInterface(iface);
			socket.joinGroup(multicastAddress);
			sockets.add(socket);
			Thread socketReceiverThread = new Thread(new SocketReceiverTask(socket));
			socketReceiverThread.setDaemon(true);
			socketReceiverThread.start();
		}
		catch (IOException ex) {}
	}

	private static boolean hasSocketFor(NetworkInterface nif) {
		synchronized (sockets) {
			for (Iterator<MulticastSocket> i = sockets.iterator(); i.hasNext();) {
				MulticastSocket socket = i.next();
				try {
					if (nif.equals(socket.getNetworkInterface()))
						return true;
				}
				catch (SocketException ex) {
					i.remove();
				}
			}
		}
		return false;
	}

	private static Collection<NetworkInterface> getMulticastInterfaces() {
		Collection<NetworkInterface> ifacesWithMulticast = new HashSet<NetworkInterface>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface iface = en.nextElement();
				try {
					if (!NetworkInterfaceUtil.isLoopback(iface) && NetworkInterfaceUtil.isUp(iface)
							&& !NetworkInterfaceUtil.isVirtual(iface)
							&& NetworkInterfaceUtil.supportsMulticast(iface)
							&& NetworkInterfaceUtil.getHardwareAddress(iface) != null) {
						ifacesWithMulticast.add(iface);
					}
				}
				catch (SocketException ex) {}
			}
		}
		catch (SocketException ex) {}
		return ifacesWithMulticast;
	}

	private static String formatAddress(byte[] address) {
		String formatted = "";
		for (int i = 0; i < address.length; ++i) {
			formatted += String.format("%02X", address[i]);
			if (i < address.length - 1)
				formatted += ":";
		}
		return formatted;
	}

	static final Object lock = new Object();
	static volatile boolean notifyPending = false;

	private static long checksum(byte[] data) {
		CRC32 checksum = new CRC32();
		checksum.update(data);
		return checksum.getValue();
	}
}
