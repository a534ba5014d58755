/*
 * Converts IP addresses between byte arrays and text in both directions. Four bytes map to and
 * from dotted decimal, and sixteen bytes map to and from eight colon-separated hex groups. Null
 * passes through as null. Any other length, or text with neither '.' nor ':', raises
 * IllegalArgumentException.
 */
package com.talnolio.javarebel;

public class IpAddressFormatter {

	/**
	 * Converts the ip from byte[] to string
	 * 
	 */
	public static String formatAddress(byte[] address) {
		if(address == null) {
			return null;
		}
		if(address.length == 4) {
			// The '& 0xFF' undoes sign extension, so the byte -64 prints as 192.
			return (address[0] & 0xFF) + "." + (address[1] & 0xFF) + "." + (address[2] & 0xFF) + "." + (address[3] & 0xFF);
		} else if(address.length == 16) {
			// Format as the IPv6 wants
			StringBuffer buf = new StringBuffer(39);
			for(int i = 0; i < 8; i++) {
				// Convert two bytes to one hex number
				buf.append(Integer.toHexString(address[i << 1] << 8 & 0xFF00 | address[(i << 1) + 1] & 0xFF));
				if(i < 7) {
					buf.append(":");
				}
			}
			return buf.toString();
		} else {
			throw new IllegalArgumentException("invalid IP address length: " + address.length);
		}
	}

	/**
	 * Parses the string address to byte[]
	 * 
	 */
	public static byte[] parseAddress(String address) {
		if(address == null) {
			return null;
		}
		if(address.indexOf('.') > -1) {
			return IpAddressFormatter.parseIpv4(address);
		} else if(address.indexOf(':') > -1) {
			return IpAddressFormatter.parseIpv6(address);
		} else {
			throw new IllegalArgumentException("Unrecognized IPv4 or IPv6 IP address: " + address);
		}
	}

	private static byte[] parseIpv4(String address) {
		String[] pieces = address.split("\\.");
		if(pieces.length != 4) {
			throw new IllegalArgumentException("IPv4 IP address should contain 4 pieces, not " + pieces.length);
		}
		byte[] value = new byte[4];
		for(int i = 0; i < pieces.length; i++) {
			// No range check is made: 256 casts to 0, and a leading '-' parses as a negative byte.
			value[i] = (byte)Integer.parseInt(pieces[i]);
		}
		return value;
	}

	private static byte[] parseIpv6(String address) {
		// All eight groups must be written out. Shorthand such as 'fe80::1' splits into 3 pieces
		// and is rejected.
		String[] pieces = address.split("\\:");
		if(pieces.length != 8) {
			throw new IllegalArgumentException("IPv6 IP address should contain 8 pieces, not " + pieces.length);
		}
		byte[] value = new byte[16];
		for(int i = 0; i < pieces.length; i++) {
			// Parse 16-bit hex group into two bytes
			int piece = Integer.parseInt(pieces[i], 16);
			// The upper 8 bits come first, so 0x2001 is stored as 0x20 followed by 0x01.
			value[i << 1] = (byte)(piece >> 8);
			value[(i << 1) + 1] = (byte)piece;
		}
		return value;
	}

}
