/*
 * Session keys live in a static synchronized map keyed by remoting id; registerSessionKey fills
 * it, and it is read whenever a facade is built for an app. The constructor picks the app's key,
 * builds an AES cipher, and swaps in the decrypted map from x-rebel-headers when that header is
 * present. Reads then see the decrypted headers and a decrypting body stream. Each setHeader
 * re-encrypts the whole accumulated response header map into one header, and the output stream
 * encrypts the body as it is written.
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

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

/**
 * Request/response facades that encrypt headers and body with the session key
 * registered for the remoting application.
 */
@SuppressWarnings("unchecked")
public class SessionKeyRemotingFacades implements RemotingFacadePair, RemotingRequestFacade, RemotingResponseFacade {

  private static final Logger log = LoggerFactory.getLogger("Remoting");
  /**
   * Shared across all requests; a later registration for the same remoting id replaces the earlier
   * key.
   */
  private static final Map<String, byte[]> sessionKeys = Collections.synchronizedMap(new HashMap<String, byte[]>());

  private final RemotingApp app;
  private final RemotingRequestFacade request;
  private final RemotingResponseFacade response;

  private final RequestHeaders requestHeaders;
  private final HashMap<String, String> responseHeaders = new HashMap<String, String>();
  private AesCipher cipher;

  public SessionKeyRemotingFacades(RemotingRequestFacade request, RemotingResponseFacade response, RemotingApp app) {
    this.app = app;
    this.request = request;
    this.response = response;
    // The cipher must exist before decryptHeaders runs, so this order is required. app must be
    // non-null here, since sessionKey reads its remoting id.
    this.cipher = new AesCipher(sessionKey());
    this.requestHeaders = decryptHeaders(new RequestHeaders(request));
  }

  /**
   * Stores or replaces the key for the app's remoting id, and logs the key length but not the key.
   */
  public static void registerSessionKey(RemotingApp app, byte[] sessionKey) {
    log.info("Registering session key (length " + sessionKey.length + " bytes) for remotingId=" + app.getRemotingId());

    sessionKeys.put(app.getRemotingId(), sessionKey);
  }

  /**
   * A missing key throws ERR_UNKNOWN before any decryption is attempted.
   */
  private byte[] sessionKey() {
    byte[] sessionKey = sessionKeys.get(app.getRemotingId());
    if (sessionKey == null) {
      log.error("Can't find generated session key for application " + app);
      throw new RemotingException("ERR_UNKNOWN", "The server does not have a session key for this encrypted request.");
    }
    return sessionKey;
  }

  /**
   * Without x-rebel-headers the raw headers are returned as they are. Otherwise the value is
   * decoded with Base642, decrypted and deserialized into a Java map. Any failure becomes
   * ERR_UNKNOWN with its cause.
   */
  public final RequestHeaders decryptHeaders(RequestHeaders requestHeaders) {
    try {
      String headers = requestHeaders.getHeader("x-rebel-headers");
      if (headers == null) {
        return requestHeaders;
      }

      // decrypt and parse headers map
      byte[] headerData = Base642.decode(headers);
      byte[] decrypt = cipher.decrypt(headerData);
      ObjectInputStream ios = new ObjectInputStream(new ByteArrayInputStream(decrypt));
      Map<String, String> headersMap = (Map<String, String>) ios.readObject();
      log.log("Decrypted headers: " + headersMap);

      return new RequestHeaders(headersMap);
    } catch (Exception e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to decrypt headers", e);
    }
  }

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
    // The body is decrypted as the caller reads it, rather than buffered up front as in
    // MacRemotingFacades.
    return cipher.decryptStream(request.getInputStream());
  }

  /**
   * Each call sends the full accumulated map, so only the last x-rebel-headers value matters. For
   * example, after setting a and then b, the header holds both.
   */
  @Override
  public void setHeader(String s, String s1) {
    responseHeaders.put(s, s1);

    byte[] encryptedResponseHeaders;
    try {
      encryptedResponseHeaders = cipher.encrypt(serializeHeaders(responseHeaders));
    } catch (Exception e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to encrypt response headers", e);
    }
    response.setHeader("x-rebel-headers", Base642.encode(encryptedResponseHeaders));
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    // Encrypted bytes go straight to the real stream, with no buffering and no MAC.
    OutputStream out = response.getOutputStream();
    return cipher.encryptStream(out);
  }
}
