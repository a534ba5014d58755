/*
 * Accumulates strings, ints and booleans as bytes in one buffer and reduces the whole buffer to a
 * 32-bit value with MiscUtil.hash32 when getHash is called. Order matters, since the same values
 * added in another order give other bytes, and getHash does not clear the buffer.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.ByteArrayOutputStream;

public class HashBuilder {

    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void addStringToHash(String str) {
        if (str == null) {
            // A null string adds a single zero byte, so it still shifts the bytes that follow.
            bytes.write(0);
            return;
        }
        // String.getBytes uses the platform default charset.
        byte[] stringInBytes = str.getBytes();
        bytes.write(stringInBytes, 0, stringInBytes.length);
    }

    public void addStringsToHash(String... strs) {
        // A null array adds nothing at all, unlike a null string inside an array.
        if (strs == null) {
            return;
        }
        for (String str : strs) {
            addStringToHash(str);
        }
    }

    public void addIntToHash(int value) {
        // Writes the low byte first; ByteArrayOutputStream.write keeps only the lowest 8 bits, so
        // 0x01020304 adds 04, 03, 02, 01.
        bytes.write(value >> 0);
        bytes.write(value >> 8);
        bytes.write(value >> 16);
        bytes.write(value >> 24);
    }

    public void addIntsToHash(int... values) {
        if (values == null) {
            return;
        }
        for (int value : values) {
            addIntToHash(value);
        }
    }


    public void addBooleanToHash(boolean value) {
        bytes.write(value ? 1 : 0);
    }

    public int getHash() {
        return MiscUtil.hash32(bytes.toByteArray());
    }
}
