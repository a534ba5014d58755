/*
 * Adapts a StreamCipher over PaddingWrapper and BaseEngine to LogCipher, with the key and
 * direction fixed at construction.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class KeyedCipher implements LogCipher {

  /**
   * Kept as given and returned by getKey, which FileLoggerThread wraps into the log header.
   */
  private final byte[] key;
  private final StreamCipher cipherEngine;
        
  public KeyedCipher(byte[] key, boolean forEncryption) {
    this.key = key;
    cipherEngine = new StreamCipher(new PaddingWrapper(new BaseEngine()));
    cipherEngine.init(forEncryption, new KeyParameter(key));
  }
        
  public byte[] getKey() {
    return key;
  }
        
  /**
   * Reads the input 47 bytes at a time, and outBuf is sized by getOutputSize(47) so each
   * processBytes result fits. doFinal then writes any remaining padded bytes, and empty input
   * skips the loop and returns only doFinal's output.
   */
  public byte[] transform(byte[] data) throws CipherException {
    ByteArrayInputStream stream = new ByteArrayInputStream(data);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

    byte[] inBuf = new byte[47];
    byte[] outBuf = new byte[cipherEngine.getOutputSize(inBuf.length)];

    int len;
    while ((len = stream.read(inBuf, 0, inBuf.length)) > 0) {
      len = cipherEngine.processBytes(inBuf, 0, len, outBuf, 0);
      outputStream.write(outBuf, 0, len);
    }
    len = cipherEngine.doFinal(outBuf, 0);
    if (len > 0) {
      outputStream.write(outBuf, 0, len);
    }
    return outputStream.toByteArray();
  }

}
