/*
 * Wraps a request and response for password-protected remoting. The constructor reads the whole
 * raw body and derives keys from the password and the client's salt with the PKCS#12 generator and
 * SHA-256. It checks the client's HMAC over the encrypted headers and body, then AES-decrypts the
 * serialized header map and the body. After that the object serves as both the request and the
 * response facade, and reads see the decrypted headers and body. Each setHeader re-encrypts the
 * full response header map and sends it with a fresh MAC. The output stream encrypts and buffers
 * the body so MacBufferingOutputStream can add a MAC covering headers and body on close.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.PBEParametersGenerator;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.digests.SHA256Digest;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.macs.HMac;
import com.talnolio.jrebel.bundled.org.bouncycastle.crypto.params.KeyParameter;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

@SuppressWarnings("unchecked")
class MacRemotingFacades implements RemotingFacadePair, RemotingRequestFacade, RemotingResponseFacade {

  static final Logger log = LoggerFactory.getLogger("Remoting");
  /**
   * Iteration count given to the PKCS#12 generator; it applies to both the MAC key and the AES
   * key.
   */
  public static final int keyDerivationIterations = 50000;

  final RemotingResponseFacade response;

  private final RequestHeaders requestHeaders;
  private final HashMap<String, String> responseHeaders = new HashMap<String, String>();
  /**
   * Latest encrypted response header map. setHeader updates it and MacBufferingOutputStream reads
   * it on close; it is null until the first setHeader.
   */
  byte[] encryptedResponseHeaders;
  private AesCipher cipher;
  private HMac mac;
  private InputStream bodyStream;

  public MacRemotingFacades(RemotingRequestFacade request, RemotingResponseFacade response, String password) {
    RequestHeaders requestHeaders = new RequestHeaders(request);
    String receivedSalt = requestHeaders.getHeader("x-rebel-salt");
    String receivedMac = requestHeaders.getHeader("x-rebel-mac");
    // The encrypted header map arrives encoded with Base642 in a raw header. The body is read
    // fully because the MAC must cover all of it before anything is decrypted.
    byte[] encryptedHeaders = Base642.decode(requestHeaders.getHeader("x-rebel-headers"));
    byte[] body;
    try {
      body = StreamUtil.readFully(request.getInputStream());
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to read the input stream.", e);
    }

    // prepare to decrypt things and validate password
    initCipher(password, receivedSalt, receivedMac, encryptedHeaders, body);

    this.response = response;

    // Header decryption needs cipher, which initCipher sets, so this order is required.
    this.requestHeaders = decryptHeaders(encryptedHeaders);
    // An empty body skips decryption and is exposed as an empty stream.
    this.bodyStream = new ByteArrayInputStream((body.length > 0) ? cipher.decrypt(body) : body);
  }

  /**
   * Builds a PKCS#12 generator over the password and the salt, derives a 256-bit HMAC key and
   * verifies the received MAC. Only after that does it derive a 256-bit AES key from the same
   * generator. A mismatch throws ERR_INCORRECT_PASSWORD and leaves cipher unset.
   */
  private void initCipher(String password, String receivedSalt, String receivedMac, byte[] encryptedHeaders, byte[] body) {
    log.trace("initChipher receivedSalt {}", receivedSalt);
    log.trace("encryptedHeaders {}", Base642.encode(encryptedHeaders));
    log.trace("encryptedBody {}", Base642.encode(body));

    SHA256Digest digest = new SHA256Digest();

    PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(digest);
    byte[] saltBytes = Base642.decode(receivedSalt);
    // The SHA-256 digest size is 32 bytes, so the decoded salt must be exactly 32 bytes long.
    if (saltBytes.length != digest.getDigestSize()) {
      throw new RemotingException("ERR_PROTOCOL_ERROR", "Invalid salt length.");
    }
    generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password.toCharArray()), saltBytes, keyDerivationIterations);

    // the received MAC has to be checked
    byte[] receivedMacDecoded = Base642.decode(receivedMac);
    log.info("Received MAC: {}", receivedMac);
    SHA256Digest digest2 = new SHA256Digest();
    // A digest size of 32 bytes times 8 gives a 256-bit MAC key.
    final KeyParameter keyParameter = (KeyParameter) generator.generateDerivedMacParameters(digest2.getDigestSize() * 8);

    mac = new HMac(digest2);
    mac.init(keyParameter);
    // compute the MAC over the encrypted headers and the whole body
    byte[] mac = computeMac(encryptedHeaders, body);
    log.info("Computed MAC: {} bytes", mac.length);
    // The request is rejected here, before anything is decrypted, when the received and computed
    // MACs differ.
    if (!MacComparator.isEqual(receivedMacDecoded, mac)) {
      throw new RemotingException("ERR_INCORRECT_PASSWORD", "Synchronization failed: password not matching on server.");
    }

    // AES key derivation
    KeyParameter aesKey = (KeyParameter) generator.generateDerivedParameters(256);
    // The AES key comes from the same generator through key derivation rather than MAC derivation.
    cipher = new AesCipher(aesKey.getKey());
  }

  /**
   * Deserializes a Java map from the decrypted bytes. Any failure, whether in decryption, stream
   * reading or casting, becomes ERR_UNKNOWN with its cause.
   */
  public final RequestHeaders decryptHeaders(byte[] encryptedHeaders) {
    try {
      // decrypt and parse headers map
      ObjectInputStream ios = new ObjectInputStream(new ByteArrayInputStream(cipher.decrypt(encryptedHeaders)));
      Map<String, String> headers = (Map<String, String>) ios.readObject();
      log.log("Decrypted headers: " + headers);

      return new RequestHeaders(headers);
    } catch (Exception e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to decrypt headers", e);
    }
  }

  /**
   * Uses standard Java serialization of the whole map, the same form decryptHeaders reads.
   */
  private byte[] serializeHeaders(HashMap<?, ?> headers) throws IOException {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bout);
    out.writeObject(headers);
    out.close();
    return bout.toByteArray();
  }

  @Override
  public RemotingRequestFacade getRequest() {
    return this;
  }

  @Override
  public RemotingResponseFacade getResponse() {
    return this;
  }

  @Override
  public String getHeader(String s) {
    return requestHeaders.getHeader(s);
  }

  @Override
  public Enumeration<String> getHeaderNames() {
    return Collections.enumeration(requestHeaders.getHeaderNames());
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return bodyStream;
  }

  /**
   * Each call re-encrypts the full accumulated map, so the last call's header carries every
   * response header. The MAC sent here covers only the headers; MacBufferingOutputStream sets a
   * new one over headers and body when a non-empty body is closed.
   */
  @Override
  public void setHeader(String s, String s1) {
    responseHeaders.put(s, s1);

    // encrypt and forward headers
    try {
      encryptedResponseHeaders = cipher.encrypt(serializeHeaders(responseHeaders));
    } catch (Exception e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to encrypt response headers", e);
    }
    response.setHeader("x-rebel-headers", Base642.encode(encryptedResponseHeaders));

    // compute and forward the MAC
    response.setHeader("x-rebel-mac", Base642.encode(computeMac(encryptedResponseHeaders)));
  }

  /**
   * Body bytes reach the real stream only when the wrapped MacBufferingOutputStream is closed.
   */
  @Override
  public OutputStream getOutputStream() throws IOException {
    OutputStream out = response.getOutputStream();
    return cipher.encryptStream(new MacBufferingOutputStream(this, out));
  }

  private byte[] computeMac(byte[] encryptedHeaders) {
    return computeMac(encryptedHeaders, null, 0, 0);
  }

  private byte[] computeMac(byte[] encryptedHeaders, byte[] encryptedBody) {
    return computeMac(encryptedHeaders, encryptedBody, 0, encryptedBody.length);
  }

  /**
   * Resets the shared HMac, then feeds it the headers and an optional slice of the body. For
   * example, computeMac(h) covers only h, while computeMac(h, b) covers h followed by all of b.
   * The result is as long as the MAC size: 32 bytes for HMAC with SHA-256.
   */
  final byte[] computeMac(byte[] encryptedHeaders, byte[] encryptedBody, int off, int len) {
    mac.reset();
    mac.update(encryptedHeaders, 0, encryptedHeaders.length);
    if (encryptedBody != null) {
      mac.update(encryptedBody, off, len);
    }
    byte[] result = new byte[mac.getMacSize()];
    mac.doFinal(result, 0);
    return result;
  }
}
