/*
 * Handles one remoting request from start to finish. The constructor reads the raw headers and
 * finds the target app: plain requests look it up by id, while signed or encrypted ones look it up
 * by hash and, if encrypted, swap in a decrypted header map. respond then picks a command from the
 * headers, runs it, and writes its headers and body, encrypting both with the app's stored key
 * when the request was encrypted. Keys sit in a static map shared by all requests, so storeKey
 * must run before an encrypted request for that id arrives.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.util.encoders.Hex;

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

public class RemotingContext2 {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  private static final RemotingManager remotingManager = RemotingManagerFactory.getInstance();
  // encryption keys by remoting id
  private static final Map keys = Collections.synchronizedMap(new HashMap());

  private final RemotingRequestFacade request;
  private final RemotingResponseFacade response;
  private final RebelServletContext servletContext;
  private final RemotingApp app;
  private final HeaderMap headers;
  /**
   * True only when the request carried x-rebel-headers. It decides whether response headers, the
   * response body and the request body go through the cipher.
   */
  private final boolean encrypted;

  public RemotingContext2(RemotingRequestFacade request, RemotingResponseFacade response, RebelServletContext servletContext) {
    this.request = request;
    this.response = response;
    this.servletContext = servletContext;

    HeaderMap rawHeaders = new HeaderMap(request);
    logger.log("Raw headers: " + rawHeaders);

    String headerSignature = rawHeaders.get("x-rebel-signature");
    String encryptedHeaders = rawHeaders.get("x-rebel-headers");
    // With neither header present, x-rebel-id holds the module id itself rather than a hash.
    if (headerSignature == null && encryptedHeaders == null) {
      // No message signature and no encrypted headers, just carry on as usual
      encrypted = false;
      String moduleId = rawHeaders.get("x-rebel-id");
      app = remotingManager.find(moduleId);
      if (app == null) {
        throw new RemotingException("ERR_UNKNOWN_REBEL_ID", "Remoting module '" + moduleId + "' was not found");
      }
      // An app that has a public key expects signed or encrypted traffic, so a plain request to it
      // fails with ERR_ENCRYPTION_NOT_ENABLED.
      if (app.getPublicKey() != null) {
        throw new RemotingException("ERR_ENCRYPTION_NOT_ENABLED", "Encryption not enabled on client side.");
      }
      headers = rawHeaders;
    } else {
      // Either a signature or encrypted headers (or both) are present
      String moduleHash = rawHeaders.get("x-rebel-id");
      // In this branch x-rebel-id carries a hash, hence findByHash.
      app = remotingManager.findByHash(moduleHash);
      if (app == null) {
        throw new RemotingException("ERR_UNKNOWN_REBEL_HASH", "Remoting module '" + moduleHash + "' was not found");
      }
      if (encryptedHeaders != null) {
        encrypted = true;
        // getKey reads app, so this must run after the lookup above. Any failure while decrypting
        // surfaces as ERR_UNKNOWN.
        headers = decryptHeaders(encryptedHeaders, getKey());
        logger.log("Decrypted headers: " + headers);
      } else {
        encrypted = false;
        // A signed but unencrypted request is let through for other commands, but upload or
        // transaction requests to an app with a public key are refused.
        if (app.getPublicKey() != null && (rawHeaders.containsHeader("x-rebel-path") || rawHeaders.containsHeader("x-rebel-transaction"))) {
          throw new RemotingException("ERR_ENCRYPTION_NOT_ENABLED", "Encryption not enabled on client side.");
        }
        headers = rawHeaders;
      }
    }
  }

  /**
   * Storing again for the same id replaces the earlier key for all later requests.
   */
  public static void storeKey(String remotingId, byte[] key) {
    keys.put(remotingId, key);
  }

  private byte[] getKey() {
    // Returns null if no key was stored for this app's remoting id.
    return ((byte[]) keys.get(app.getRemotingId()));
  }

  /**
   * Reverses encryptHeaders: the hex text is decoded and decrypted, then read back as a serialized
   * Map and wrapped so that lookups ignore case.
   */
  private HeaderMap decryptHeaders(String payload, byte[] key) {
    try {
      SymmetricCipher cipher = new SymmetricCipher(key);
      byte[] decrypted = cipher.decrypt(Hex.decode(payload));
      Map headers = (Map) new ObjectInputStream(new ByteArrayInputStream(decrypted)).readObject();
      return new HeaderMap(headers);
    } catch (Exception e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to decrypt headers", e);
    }
  }

  /**
   * Serializes the whole header map, encrypts it and hex-encodes it, so every response header
   * travels inside the single x-rebel-headers value.
   */
  private String encryptHeaders(Map rawHeaders, byte[] key) {
    try {
      byte[] data = serialize(rawHeaders);
      SymmetricCipher cipher = new SymmetricCipher(key);
      byte[] encrypted = cipher.encrypt(data);
      return new String(Hex.encode(encrypted));
    } catch (Exception e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to encrypt response headers");
    }
  }

  private byte[] serialize(Map rawHeaders) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObjectOutputStream objOut = new ObjectOutputStream(out);
    objOut.writeObject(rawHeaders);
    objOut.close();
    return out.toByteArray();
  }

  /**
   * Error paths write headers only, with no body. A RemotingException keeps its own code, while
   * any other Throwable is reported as ERR_UNKNOWN. writeHeaders still checks the encrypted flag,
   * so error headers are encrypted too.
   */
  public void respond() {
    try {
      RemotingCommand command = createCommand();
      RemotingResponse commandResponse = command.execute();

      writeHeaders(commandResponse.getHeaders());
      writeBody(commandResponse);

    } catch (RemotingException com) {
      logger.errorEcho(com);
      Map errorHeaders = new HashMap();
      errorHeaders.put("x-rebel-response", com.getCode());
      errorHeaders.put("x-rebel-responseMessage", com.getMessage());
      writeHeaders(errorHeaders);
    } catch (Throwable t) {
      logger.errorEcho(t);
      Map errorHeaders = new HashMap();
      errorHeaders.put("x-rebel-response", "ERR_UNKNOWN");
      errorHeaders.put("x-rebel-responseMessage", t.getMessage());
      writeHeaders(errorHeaders);
    }
  }

  private void writeHeaders(Map headers) {
    logger.log("Writing response headers: " + headers);
    if (encrypted) {
      logger.log("Setting header x-rebel-headers");
      response.setHeader("x-rebel-headers", encryptHeaders(headers, getKey()));
    } else {
      for (Iterator it = headers.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        String name = (String) e.getKey();
        String value = (String) e.getValue();
        logger.log("Setting header " + name + " = " + value);
        response.setHeader(name, value);
      }
    }
  }

  private void writeBody(RemotingResponse commandResponse) {
    logger.trace("Writing response body");
    try {
      byte[] body = commandResponse.getBodyBytes();
      // A command that never opened an output stream yields null, and the stream is flushed with
      // nothing written.
      if (body == null) {
        logger.trace("No content");
        response.getOutputStream().flush();
      } else {
        logger.log("Writing response body. Length: " + body.length);
        OutputStream out = response.getOutputStream();
        if (encrypted) {
          logger.log("Encrypting response body");
          // RemotingResponse has already gzip-compressed the body, so encryption works on the
          // compressed bytes.
          byte[] encryptedBody = new SymmetricCipher(getKey()).encrypt(body);
          out.write(encryptedBody);
        } else {
          out.write(body);
        }
        out.flush();
      }
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to write response body");
    }
  }

  /**
   * The checks run in a fixed order: x-rebel-path beats x-rebel-signature, which beats
   * x-rebel-transaction. For example, headers with both x-rebel-path and
   * x-rebel-transaction=commit give an UploadFileCommand. A transaction value other than begin,
   * commit or rollback falls through to ERR_UNKNOWN_COMMAND.
   */
  private RemotingCommand createCommand() {
    if (headers.containsHeader("x-rebel-path")) {
      return new UploadFileCommand(this);
    } else if (headers.containsHeader("x-rebel-signature")) {
      return new HandshakeCommand(this);
    } else if (headers.containsHeader("x-rebel-transaction")) {
      String transactionId = headers.get("x-rebel-transaction");
      if (transactionId.equals("begin")) {
        return new BeginTransactionCommand(this);
      } else if (transactionId.equals("commit")) {
        return new CommitTransactionCommand(this);
      } else if (transactionId.equals("rollback")) {
        return new RollbackTransactionCommand(this);
      }
    }
    throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command, please make sure both JRebel is up to date");
  }

  public HeaderMap getHeaders() {
    return headers;
  }

  public RemotingApp getApp() {
    return app;
  }

  /**
   * The request body is expected to be gzip-compressed. When it is encrypted, it is read in full,
   * decrypted in memory and then unzipped.
   */
  public InputStream getRequestBody() {
    try {
      InputStream in = request.getInputStream();
      if (encrypted) {
        in = decryptStream(in, ((byte[]) keys.get(app.getRemotingId())));
      }
      return new GZIPInputStream(in);
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Error opening InputStream", e);
    }
  }

  private InputStream decryptStream(InputStream in, byte[] key) {
    SymmetricCipher cipher = new SymmetricCipher(key);
    // The whole body is read into memory and the source is closed, because the cipher works on a
    // complete byte array.
    byte[] data = IoUtil.getBytesAndClose(in);
    return new ByteArrayInputStream(cipher.decrypt(data));
  }

  public RebelServletContext getServletContext() {
    return servletContext;
  }
}
