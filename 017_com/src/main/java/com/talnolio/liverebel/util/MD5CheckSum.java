package com.talnolio.liverebel.util;

import com.talnolio.javarebel.HexDigestUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums of streams, as lower-case hex. A callback may consume the stream while it is
 * hashed, so an entry is read only once.
 */
public class MD5CheckSum {

  /**
   * Receives the stream being hashed.
   */
  public interface InputStreamCallback {
    void execute(InputStream stream) throws IOException;
  }

  private MD5CheckSum() {
  }

  public static String md5Hex(File file) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      return md5Hex(in, null);
    } finally {
      in.close();
    }
  }

  public static String md5Hex(InputStream in) throws IOException {
    return md5Hex(in, null);
  }

  /**
   * Hands the stream to callback and hashes what it reads; whatever it leaves unread is hashed
   * too. The stream is not closed.
   */
  public static String md5Hex(InputStream in, InputStreamCallback callback) throws IOException {
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e.toString());
    }
    DigestInputStream din = new DigestInputStream(in, md5);
    if (callback != null) {
      callback.execute(din);
    }
    byte[] buf = new byte[8192];
    while (din.read(buf) != -1) {
      // the rest of the stream goes into the digest
    }
    return HexDigestUtil.toHex(md5.digest());
  }
}
