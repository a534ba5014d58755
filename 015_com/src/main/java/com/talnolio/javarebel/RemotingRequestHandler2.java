/*
 * Dispatches one remoting request to a command. Except for stats requests, the constructor finds
 * the target app from the raw x-rebel-id header and has RemotingFacadesFactory wrap the request
 * and response. Stats requests keep the raw facades and no app. handle picks a command from the
 * effective headers, executes it, and writes its headers before its body, or error headers on
 * failure. The class also serves as the context from which commands read headers, the app and a
 * gzip-decompressed input stream.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingApp;
import org.zeroturnaround.javarebel.remoting.RemotingManager;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.RequestInterceptorUtil;

class RemotingRequestHandler2 implements RemotingContext2 {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");
  /**
   * Shared remoting manager, resolved once when the class is initialized.
   */
  private static final RemotingManager remotingManager = RemotingManagerFactory.getInstance();

  private final RemotingRequestFacade request;
  private final RemotingResponseFacade response;
  private final RemotingApp app;
  private final RequestHeaders headers;

  public RemotingRequestHandler2(RemotingRequestFacade request, RemotingResponseFacade response) {
    // Raw headers are read before any decryption, so only plain header names can be checked here.
    RequestHeaders rawHeaders = new RequestHeaders(request);
    log.info("Raw headers: " + rawHeaders);
    // Stats requests bypass app lookup and all wrapping by RemotingFacadesFactory.
    if (rawHeaders.getHeader("x-rebel-stats") != null) {
      this.request = request;
      this.response = response;
      this.app = null;
      this.headers = rawHeaders;

    } else {
      this.app = findApp(rawHeaders);

      RemotingFacadePair facades = RemotingFacadesFactory.createFacades(request, response, app);
      this.request = facades.getRequest();
      this.response = facades.getResponse();
      // Headers are re-read from the wrapped request, so in encrypted modes command selection uses
      // the decrypted map.
      this.headers = new RequestHeaders(this.request);
    }
  }

  /**
   * Signed, MAC or encrypted requests look up the id as a hash; all others look it up as a plain
   * id. An absent id returns null without error. An id that matches nothing throws with a code
   * naming which lookup failed.
   */
  private RemotingApp findApp(RequestHeaders rawHeaders) {
    String deploymentId = rawHeaders.getHeader("x-rebel-id");
    RemotingApp app;

    if (rawHeaders.containsHeader("x-rebel-signature") || rawHeaders.containsHeader("x-rebel-mac") || rawHeaders.containsHeader("x-rebel-headers")) {
      // Clients might send already the deployment hash instead of the deploymentId.
      app = remotingManager.findByHash(deploymentId);
      // non-existant hash is an error
      if (deploymentId != null && app == null) {
        throw new RemotingException("ERR_UNKNOWN_REBEL_HASH", "Remoting module with hash " + deploymentId + " was not found");
      }
    } else {

      app = remotingManager.find(deploymentId);
      // a remotingId was sent, but the app was not known
      if (deploymentId != null && app == null) {
        throw new RemotingException("ERR_UNKNOWN_REBEL_ID", "Remoting module '" + deploymentId + "' was not found");
      }
    }
    return app;
  }

  public void handle() {
    try {
      // The counter is decremented in finally, so it stays balanced whether the command succeeds
      // or throws.
      RequestInterceptorUtil.runningRemotingRequestCount.incrementAndGet();
      RemotingResponse rr = createCommand().execute();
      // Headers go out before the body, so encrypting facades already hold the final headers when
      // the body stream is closed.
      writeHeaders(rr.getHeaders());
      writeBody(rr);
    } catch (Throwable e) {
      log.errorEcho(e);
      Map<String, String> errHeaders = new HashMap<String, String>();
      errHeaders.put("x-rebel-response", (e instanceof RemotingException) ? ((RemotingException) e).getErrorCode() : "ERR_UNKNOWN");
      errHeaders.put("x-rebel-responseMessage", e.getMessage());
      errHeaders.put("x-rebel-version", RebelSettings.getSpecificationVersion2());
      errHeaders.put("x-rebel-server-version", RebelSettings.getSpecificationVersion2());
      writeHeaders(errHeaders);
    } finally {
      RequestInterceptorUtil.runningRemotingRequestCount.decrementAndGet();
    }
  }

  private void writeHeaders(Map<String, String> headers) {
    log.info("Writing response headers: " + headers);
    for (Map.Entry<String, String> e : headers.entrySet()) {
      response.setHeader(e.getKey(), e.getValue());
    }
  }

  /**
   * The stream is closed even when the body is null; with MacRemotingFacades, closing is what
   * sends the buffered body and its MAC.
   */
  private void writeBody(RemotingResponse rr) {
    try {
      byte[] body = rr.getBody();
      OutputStream out = response.getOutputStream();
      if (body == null) {
        log.debug("Response body is empty.");
      } else {
        log.info("Writing response body. Length: " + body.length);
        out.write(body);
      }
      out.close();
      log.debug("Stream closed.");
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to write response body", e);
    }
  }

  /**
   * Headers are checked in a fixed order: info, stats, batch, path, signature, then transaction. A
   * request with several command headers gets the first match. An unknown transaction value, or no
   * command header at all, ends in ERR_UNKNOWN_COMMAND.
   */
  private RemotingRequestHandler createCommand() {
    if (headers.containsHeader("x-rebel-info")) {
      return new InfoCommand(this);
    } else if (headers.containsHeader("x-rebel-stats")) {
      return new StatsCommand(this);
    } else if (headers.containsHeader("x-rebel-batch")) {
      return new BatchCommand(this);
    } else if (headers.containsHeader("x-rebel-path")) {
      return new UploadCommand(this);
    } else if (headers.containsHeader("x-rebel-signature")) {
      return new HandshakeCommand(this);
    } else if (headers.containsHeader("x-rebel-transaction")) {
      String transaction = headers.getHeader("x-rebel-transaction");
      // The transaction value is compared exactly and case-sensitively.
      if (transaction.equals("begin")) {
        return new BeginTransactionCommand(this);
      } else if (transaction.equals("commit")) {
        return new CommitCommand(this);
      } else if (transaction.equals("rollback")) {
        return new RollbackCommand(this);
      }
    }
    throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command, please make sure both JRebel is up to date");
  }

  @Override
  public RequestHeaders getTransactions() {
    return headers;
  }

  @Override
  public RemotingApp getRemotingApp() {
    return app;
  }

  @Override
  public InputStream getInputStream() {
    try {
      // Each call wraps the request stream anew in gzip decompression. The GZIPInputStream
      // constructor reads the gzip header, so a non-gzip body fails here as ERR_UNKNOWN.
      return new GZIPInputStream(request.getInputStream());
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Error opening InputStream", e);
    }
  }

}
