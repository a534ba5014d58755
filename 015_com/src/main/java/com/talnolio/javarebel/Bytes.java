package com.talnolio.javarebel;

/** 
 * Byte and string helpers.
 */

public class Bytes {
	public final static String ANY_HOST = "0.0.0.0";
	
	public static void copyBytes(byte src[], int srcPos, byte dst[], int dstPos, int len) {
		System.arraycopy(src, srcPos, dst, dstPos, len);
	}
	
	public static void unsupported(){
		throw new RuntimeException("Not Supported");
	}
	
	/**
	 * Encodes the string as UTF-8, falling back to the platform default.
	 */
	public static byte[] toBytes(String value) {
		try {
			return value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		} catch(Exception e) { // fall back to the default charset
			return value.getBytes();
		}
	}
	
}
