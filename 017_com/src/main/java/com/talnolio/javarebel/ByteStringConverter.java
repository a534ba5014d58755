package com.talnolio.javarebel;

/**
 * Base64 round trip: toBytes(toText(b)) yields b's contents.
 */
public class ByteStringConverter {

	public static String toText(byte[] bytes) {
		return ByteStrings.asString(Base64Codec.encode(bytes));
	}
	
	
	public static byte[] toBytes(String text){
		return Base64Codec.decode(text);
	}
	
}
