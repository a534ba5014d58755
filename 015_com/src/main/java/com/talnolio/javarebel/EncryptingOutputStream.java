/*
 * Collects everything written in memory and encrypts it only on close, writing a fresh IV and then
 * the AES ciphertext to the target, the same layout AesCipher.encrypt produces.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.io.CipherOutputStream;

class EncryptingOutputStream extends ByteArrayOutputStream {

  final OutputStream target;
  final AesCipher cipher;

  EncryptingOutputStream(
      AesCipher cipher,
      OutputStream target
  ) {
    this.cipher = cipher;
    this.target = target;
  }

  public void close() throws IOException {
    super.close();
    OutputStream cipherSteam = this.target;
    try {
      // With nothing written, not even an IV is sent and the target is only closed, which matches
      // decryptStream passing an empty stream through.
      if (this.count > 0) {
        byte[] iv = AesCipher.generateIv();
        this.target.write(iv);
        cipherSteam = new CipherOutputStream(this.target, this.cipher.createCipher(iv, true));
        this.writeTo(cipherSteam);
      }
    } finally {
      // Closing the cipher stream writes the last padded block and closes the target; when nothing
      // was written it is the target itself.
      cipherSteam.close();
    }
  }
}
