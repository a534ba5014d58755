package com.talnolio.javarebel;

import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

public class EncryptingOutputStreamTest {

  @Test(expected = IOException.class)
  public void closeReportsFailedWriteOfFinalBlock() throws IOException {
    // Accepts the IV, then fails like a broken target would.
    OutputStream target = new OutputStream() {
      private int written;

      @Override
      public void write(int b) throws IOException {
        if (++written > AesCipher.IV_SIZE) {
          throw new IOException("target failed");
        }
      }
    };
    OutputStream out = new AesCipher(AesCipher.generateKey()).encryptStream(target);
    out.write(new byte[] {1, 2, 3});
    out.close();
  }
}
