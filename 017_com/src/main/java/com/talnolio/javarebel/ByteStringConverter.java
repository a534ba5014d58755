/*
 * Converts byte arrays to Base64 text and back by delegating to Base64Codec.
 */
package com.talnolio.javarebel;

public class ByteStringConverter {

	public static String toText(byte[] bytes) {
		return Base64Codec.encodeBase64(bytes);
	}
	
	
	public static byte[] toBytes(String text){
		return Base64Codec.decodeBase64(text);
	}
	
}
