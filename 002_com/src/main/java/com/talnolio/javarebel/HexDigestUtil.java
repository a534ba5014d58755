/*
 * Writes byte arrays or streams to files under a directory, and turns bytes into MD5 or SHA-1
 * digests written as lowercase hex. writeToDirectory passes a byte array through extractStream.
 * md5OfFile passes file bytes through md5Hex, and md5Hex, like sha1Hex, ends in toHex. fromHex
 * maps hex text back to bytes.
 */
package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public abstract class HexDigestUtil extends IoUtil {

    private static final Logger log = LoggerFactory.getLogger("Util");

    public static File writeToDirectory(byte[] bytes, String filePath, File directory) throws IOException {
        return extractStream(new ByteArrayInputStream(bytes), filePath, false, directory);
    }

    /**
     * Copies the data from the input stream for the entry into the directory.
     * Creates the necessary subdirectories.
     */
    public static File extractStream(InputStream input, String filePath, boolean directory, File destinationDir) throws IOException {
        // filePath is resolved under destinationDir, so "a/b.txt" lands in destinationDir/a/b.txt.
        File file = new File(destinationDir, filePath);
        // In directory mode the input stream is not read, and an existing directory is accepted as
        // it is.
        if (directory) {
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    throw new IOException("could not create directory '" + file.getPath() + "'");
                }
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                if (!parent.mkdirs()) {
                    throw new IOException("could not create directory '" + parent.getPath() + "'");
                }
            }
            if (file.exists()) {
                log.info("Overwriting file '" + file.getPath() + "'");
            }
            // An existing file is replaced, not appended to. The output is closed even if copying
            // fails, but the input stream is left open for the caller to close.
            OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
            try {
                copy(input, output);
            } finally {
                output.close();
            }
        }
        return file;
    }

    /**
     * Computes the MD5 digest of the given file.
     */
    public static String md5OfFile(File file) {
        return md5Hex(FileHelper.readBytes(file));
    }

    /**
     * Computes the MD5 digest for the given byte array.
     *
     * @param b input buffer
     * @return MD5 digest
     */
    public static String md5Hex(byte[] b) {
        // A null input yields null instead of a digest; otherwise the 16-byte MD5 result becomes
        // 32 hex characters.
        if (b == null) {
            return null;
        }
        byte[] array;
        try {
            array = MessageDigest.getInstance("MD5").digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        return toHex(array);
    }

    /**
     * Computes the SHA-1 digest for the given byte array.
     *
     * @param b input buffer
     * @return SHA-1 digest
     */
    public static String sha1Hex(byte[] b) {
        if (b == null) {
            return null;
        }
        byte[] array;
        try {
            // SHA-1 gives 20 bytes, so the hex string is 40 characters long.
            array = MessageDigest.getInstance("SHA-1").digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
        return toHex(array);
    }

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] b) {
        // Each byte becomes two digits, high nibble first: 0x0A gives "0a", and -1 masked to 255
        // gives "ff". An empty array gives an empty string.
        char[] buffer = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            int val = b[i] & 0xff;
            buffer[i * 2] = hexDigits[val >>> 4];
            buffer[i * 2 + 1] = hexDigits[val & 0x0f];
        }
        return new String(buffer);
    }

    public static byte[] fromHex(String hexString) {
        int len = hexString.length();
        // Expects an even-length string: "0aff" gives bytes 10 and -1. With an odd length, the
        // last charAt(i + 1) throws StringIndexOutOfBoundsException.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }
}
