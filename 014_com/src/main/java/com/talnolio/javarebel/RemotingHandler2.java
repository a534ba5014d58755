/*
 * Handles one remoting HTTP request from start to finish. The constructor inspects the raw headers
 * to find the RemotingApp and to decide whether the exchange is encrypted. Encrypted requests
 * carry their real headers in x-rebel-headers as a serialized Map that is encrypted and then
 * Base64-encoded; it is decrypted with the session key that an earlier handshake stored in the
 * static sessionKeys map. handleRequest() picks a command from the headers, runs it, and writes
 * the result's headers and body, encrypting both with the same key when the request was encrypted.
 * Commands reach the decoded headers, the app and the gunzipped, decrypted body through the public
 * getters.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPInputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingManager;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;

public class RemotingHandler2 {

  private static final Logger logger        = LoggerFactory.getInstance().productPrefix("Remoting");
  /**
   * Shared by all handler instances and threads, keyed by remoting id. A new handshake for the
   * same id overwrites the previous key, and nothing here removes entries.
   */
  private static final Map sessionKeys = Collections.synchronizedMap(new HashMap());

  private final RemotingRequestFacade request;
  private final RemotingResponseFacade response;
  private final RebelServletContext         servletContext;
  private final RemotingApp remotingApp;
  private final HeaderMap headers;
  /**
   * True only when the request carried x-rebel-headers; it then controls decrypting the request
   * body and encrypting the response headers and body.
   */
  private final boolean encrypted;

  private static final RemotingManager remotingManager = RemotingManagerFactory.getInstance();


  public RemotingHandler2(RemotingRequestFacade request, RemotingResponseFacade response, RebelServletContext servletContext) {
    this.request = request;
    this.response = response;
    this.servletContext = servletContext;

    HeaderMap headers = new HeaderMap(request);
    logger.log("Raw headers: " + headers);

    String rebelSig = headers.getHeader("x-rebel-signature");
    String rebelHeaders = headers.getHeader("x-rebel-headers");
    // Plain mode: x-rebel-id is looked up as an app id, and an app that has a public key is
    // rejected because it expects encryption.
    if (rebelSig == null && rebelHeaders == null) {
      encrypted = false;
      String rebelId = headers.getHeader("x-rebel-id");
      this.remotingApp = remotingManager.find(rebelId);
      if (this.remotingApp == null) {
        throw new RemotingException("ERR_UNKNOWN_REBEL_ID", "Remoting module'" + rebelId + "' was not found");
      } else if (this.remotingApp.getPublicKey() != null) {
        throw new RemotingException("ERR_ENCRYPTION_NOT_ENABLED", "Encryption not enabled on client side.");
      }
      this.headers = headers;
    } else {
      // With a signature or encrypted headers, x-rebel-id holds the app's hash and is looked up
      // with findByHash.
      String rebelHash = headers.getHeader("x-rebel-id");
      this.remotingApp = remotingManager.findByHash(rebelHash);
      if (this.remotingApp == null) {
        throw new RemotingException("ERR_UNKNOWN_REBEL_HASH", "Remoting module'" + rebelHash + "' was not found");
      }

      if (rebelHeaders != null) {
        this.encrypted = true;
        // The session key must have been stored by an earlier HandshakeCommand for this app's
        // remoting id; otherwise getSessionKey returns null.
        this.headers = decryptHeaders(rebelHeaders, this.getSessionKey());
        logger.log("Decrypted headers: " + this.headers);
      } else {
        this.encrypted = false;
        // A signature without encrypted headers is accepted so the handshake itself can run. Once
        // the app has a public key, upload and transaction requests must arrive encrypted.
        if (this.remotingApp.getPublicKey() != null && (headers.containsHeader("x-rebel-path") || headers.containsHeader("x-rebel-transaction"))) {
          throw new RemotingException("ERR_ENCRYPTION_NOT_ENABLED", "Encryption not enabled on client side.");
        }
        this.headers = headers;
      }
    }
  }


  public static void storeSessionKey(String remotingId, byte[] sessionKey) {
    sessionKeys.put(remotingId, sessionKey);
  }

  /**
   * The lookup uses the app's remoting id, the same key HandshakeCommand passes to
   * storeSessionKey.
   */
  private byte[] getSessionKey() {
    return (byte[])((byte[])sessionKeys.get(this.remotingApp.getRemotingId()));
  }

  private HeaderMap decryptHeaders(String rebelHeaders, byte[] sessionKey) {
    try {
      SymmetricCipher cipher = new SymmetricCipher(sessionKey);
      // Decoding reverses encryptHeaders: Base64-decode, then decrypt, then deserialize a Map with
      // Java serialization.
      byte[] bytes = cipher.decrypt(Base64Codec.decodeBase64(rebelHeaders));
      Map m = (Map)new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
      return new HeaderMap(m);
    } catch (Exception e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to decrypt headers", e);
    }
  }

  /**
   * Serializes the map, encrypts it, then Base64-encodes it; the result becomes the single
   * x-rebel-headers response header.
   */
  private String encryptHeaders(Map headers, byte[] sessionKey) {
    try {
      byte[] bytes = this.serializeHeaders(headers);
      SymmetricCipher cipher = new SymmetricCipher(sessionKey);
      byte[] encrypted = cipher.encrypt(bytes);
      return new String(Base64Codec.encodeBase64(encrypted));
    } catch (Exception e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to encrypt response headers");
    }
  }



  private byte[] serializeHeaders(Map headers) throws IOException {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    ObjectOutputStream objectOut = new ObjectOutputStream(stream);
    objectOut.writeObject(headers);
    // Closing the ObjectOutputStream flushes its buffered data into the byte array before
    // toByteArray is read.
    objectOut.close();
    byte[] bytes = stream.toByteArray();
    return bytes;
  }

  /**
   * Every outcome writes headers. Success writes the result's headers and body; a
   * RemotingException becomes its error code and message; any other Throwable becomes ERR_UNKNOWN
   * with its message. Error paths write no body.
   */
  public void handleRequest() {
    try {
      RemotingResponse result = this.selectCommand().process();
      this.writeHeaders(result.getHeaders());
      this.writeBody(result);
    } catch (RemotingException e) {
      logger.errorEcho(e);
      HashMap headers = new HashMap();
      headers.put("x-rebel-response", e.getErrorCode());
      headers.put("x-rebel-responseMessage", e.getMessage());
      this.writeHeaders(headers);
    } catch (Throwable e) {
      logger.errorEcho(e);
      HashMap headers = new HashMap();
      headers.put("x-rebel-response", "ERR_UNKNOWN");
      headers.put("x-rebel-responseMessage", e.getMessage());
      this.writeHeaders(headers);
    }

  }

  private void writeHeaders(Map headers) {
    logger.log("Writing response headers: " + headers);
    // In encrypted mode all response headers travel as one encrypted x-rebel-headers value; in
    // plain mode each entry becomes its own header.
    if (this.encrypted) {
      logger.log("Setting header x-rebel-headers");
      this.response.setHeader("x-rebel-headers", this.encryptHeaders(headers, this.getSessionKey()));
    } else {
      Iterator iterator = headers.entrySet().iterator();

      while(iterator.hasNext()) {
        Entry entry = (Entry)iterator.next();
        String key = (String)entry.getKey();
        // The casts assume String keys and values, which holds for maps filled by
        // RemotingResponse.putHeader and by handleRequest.
        String val = (String)entry.getValue();
        logger.log("Setting header " + key + " = " + val);
        this.response.setHeader(key, val);
      }
    }

  }

  private void writeBody(RemotingResponse response) {
    logger.trace("Writing response body");

    try {
      byte[] body = response.getBodyBytes();
      // getBodyBytes returns null when no command opened an output stream, so only the servlet
      // stream is flushed.
      if(body == null) {
        logger.trace("No content");
        this.response.getOutputStream().flush();
        return;
      }

      logger.log("Writing response body. Length: " + body.length);
      OutputStream os = this.response.getOutputStream();
      if(this.encrypted) {
        logger.log("Encrypting response body");
        // The body is already gzip-compressed by RemotingResponse, so encryption is applied to the
        // compressed bytes.
        byte[] encrypted = (new SymmetricCipher(this.getSessionKey())).encrypt(body);
        os.write(encrypted);
      } else {
        os.write(body);
      }

      os.flush();
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to write response body");
    }
  }

  /**
   * Dispatch order: x-rebel-path (upload) wins over x-rebel-signature (handshake), which wins over
   * x-rebel-transaction. No matching header, or a transaction value other than begin, commit or
   * rollback, is an unknown command. Command constructors run here, so their validation errors
   * surface from this call.
   */
  private RemotingHandler selectCommand() {
    if(this.headers.containsHeader("x-rebel-path")) {
      return new UploadFileCommand(this);
    } else if(this.headers.containsHeader("x-rebel-signature")) {
      return new HandshakeCommand(this);
    } else {
      if(this.headers.containsHeader("x-rebel-transaction")) {
        String transaction = this.headers.getHeader("x-rebel-transaction");
        if(transaction.equals("begin")) {
          return new BeginTransactionCommand(this);
        }

        if(transaction.equals("commit")) {
          return new CommitTransactionCommand(this);
        }

        if(transaction.equals("rollback")) {
          return new RollbackTransactionCommand(this);
        }
      }

      throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command, please make sure both JRebel is up to date");
    }
  }

  public HeaderMap getHeaders() {
    return this.headers;
  }

  public RemotingApp getRemotingApp() {
    return this.remotingApp;
  }

  /**
   * The body is decrypted first and then gunzipped, mirroring writeBody's gzip-then-encrypt order.
   * GZIPInputStream reads the gzip header in its constructor, so an empty or non-gzip body fails
   * here as ERR_UNKNOWN.
   */
  public InputStream getInputStream() {
    try {
      InputStream stream = this.request.getInputStream();
      if(this.encrypted) {
        stream = this.decryptStream(stream, (byte[])((byte[])sessionKeys.get(this.remotingApp.getRemotingId())));
      }

      return new GZIPInputStream(stream);
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Error opening InputStream", e);
    }
  }

  /**
   * The whole encrypted body is read into a byte array before it is decrypted.
   */
  private InputStream decryptStream(InputStream is, byte[] sessionKey) {
    SymmetricCipher cipher = new SymmetricCipher(sessionKey);
    byte[] bytes = IoUtil.getBytesAndClose(is);
    return new ByteArrayInputStream(cipher.decrypt(bytes));
  }

  public RebelServletContext getServletContext() {
    return servletContext;
  }
}
