package com.talnolio.javarebel;

import org.apache.commons.codec.binary.Base64;

public class ByteEncoding {

    public static String encode(byte[] data) {
        // Base64 without line breaks. decode takes the String as it is.
        return Base64.encodeBase64String(data);
    }

    public static byte[] decode(String data) {
        return Base64.decodeBase64(data);
    }

}
