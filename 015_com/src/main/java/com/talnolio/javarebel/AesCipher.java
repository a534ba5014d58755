/*
 * Encrypts and decrypts byte arrays and streams with AES in CBC mode with block padding, using the
 * single key an instance holds. Each encryption draws a fresh 16-byte IV and writes it in front of
 * the ciphertext, and each decryption reads the first 16 bytes back as that IV. createCipher is
 * the shared step that builds and initialises the Bouncy Castle cipher. processCipher runs a whole
 * array through it, while the stream methods hand the cipher to stream wrappers.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.BufferedBlockCipher;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.CryptoException;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.engines.AESEngine;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.io.CipherInputStream;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.modes.CBCBlockCipher;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.params.KeyParameter;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.params.ParametersWithIV;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class AesCipher {

  private static final Logger logger = LoggerFactory.getLogger("AESCipher");

  /**
   * Key length in bytes, so 32 bytes gives a 256-bit AES key.
   */
  public static final int KEY_SIZE = 32;
  /**
   * One AES block, which is the IV length CBC mode requires.
   */
  public static final int IV_SIZE = 16;

  private final byte[] key;

  public static byte[] generateKey() {
    byte[] key = new byte[KEY_SIZE];
    // If SecureRandomProvider could not create its generator, getRandom returns null and this call
    // fails with a NullPointerException.
    SecureRandomProvider.getRandom(logger).nextBytes(key);
    return key;
  }

  static byte[] generateIv() {
    byte[] iv = new byte[IV_SIZE];
    SecureRandomProvider.getRandom(logger).nextBytes(iv);
    return iv;
  }

  public AesCipher(byte[] key) {
    this.key = MacComparator.copyOf(key);
  }

  /**
   * Pass true to encrypt and false to decrypt; a new cipher is built per call because CBC chaining
   * and the padding buffer belong to one message.
   */
  BufferedBlockCipher createCipher(byte[] iv, boolean mode) {
    BufferedBlockCipher aes = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
    aes.init(mode, new ParametersWithIV(new KeyParameter(this.key), iv));
    return aes;
  }

  public byte[] encrypt(byte[] message) {
    try {
      byte[] iv = generateIv();
      // The result is the IV followed by the ciphertext; for example a 20-byte message pads to 32
      // bytes, giving 16 + 32 = 48 bytes in all.
      return MacComparator.concat(
        iv,
        processCipher(createCipher(iv,true),message)
      );
    } catch(CryptoException e) {
      // CryptoException is checked, so it is wrapped to keep encrypt free of a throws clause.
      throw new RuntimeException(e);
    }
  }

  public byte[] decrypt(byte[] message) {
    try {
      // Expects the layout encrypt writes: IV in bytes 0 to 15, ciphertext after it.
      byte[] iv = MacComparator.copyRange(message,0,IV_SIZE);
      byte[] content = MacComparator.copyRange(message,IV_SIZE,message.length);
      return processCipher(createCipher(iv,false),content);
    } catch(CryptoException e) {
      throw new RuntimeException(e);
    }
  }

  public OutputStream encryptStream(OutputStream target) throws IOException {
    return new EncryptingOutputStream(this, target);
  }

  public InputStream decryptStream(InputStream source) throws IOException {
    byte[] iv = new byte[IV_SIZE];
    int read = StreamUtil.readFully(source,iv);
    // A stream with no bytes at all is handed back unchanged rather than treated as an error,
    // while 1 to 15 bytes cannot hold an IV and are rejected.
    if(read == 0) return source;
    if(read < IV_SIZE) throw new IOException("Unable to decrypt stream, no IV found.");
    return new CipherInputStream(
      source,
      createCipher(iv,false)
    );
  }

  private byte[] processCipher(BufferedBlockCipher aes, byte[] content) throws CryptoException {
    // getOutputSize is an upper bound; when decrypting, doFinal strips the padding and writes
    // fewer bytes, so the buffer is cut to offset, for example 32 ciphertext bytes holding 20
    // plaintext bytes end with offset 20.
    byte[] buffer = new byte[aes.getOutputSize(content.length)];
    int offset = aes.processBytes(content, 0, content.length, buffer, 0);
    offset += aes.doFinal(buffer, offset);
    return MacComparator.truncate(buffer,offset);
  }
}
