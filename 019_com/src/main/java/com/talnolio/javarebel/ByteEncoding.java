package com.talnolio.javarebel;

public class ByteEncoding {

    public static String encode(byte[] data) {
        // The codec output is turned into a String through ByteStrings. decode takes the String as
        // it is.
        return ByteStrings.asString(ByteCodec.encode(data));
    }

    public static byte[] decode(String data) {
        return ByteCodec.decode(data);
    }

}
