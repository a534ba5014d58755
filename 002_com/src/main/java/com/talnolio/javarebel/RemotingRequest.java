/*
 * Handles one remoting request from raw facades to written response. handle builds a
 * RemotingRequest, whose constructor picks the target RemotingApp from the headers and lets
 * RemotingAuthenticator wrap the request and response. run then picks a RemotingCommand from the
 * headers, executes it and writes its headers and body. Commands read the chosen app, the header
 * map and the gzipped request body back through the public getters. Failures are turned into
 * x-rebel-response error headers instead of an exception.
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
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.javarebel.remoting.root.endpoint.util.RequestInterceptorUtil;

/**
 * Handles server side execution of a single remoting request.
 */
public class RemotingRequest {

  private static final Logger log = LoggerFactory.getLogger("Remoting");

  private final RemotingRequestFacade request;
  private final RemotingResponseFacade response;
  private final RemotingApp context;
  private final HeaderMap headers;

  private RemotingRequest(RemotingRequestFacade request, RemotingResponseFacade response) {
    HeaderMap headerMap = new HeaderMap(request);
    log.info("Raw headers: " + headerMap);
    
    // stats requests skip authentication and context resolution
    String statsRequest = headerMap.getHeader("x-rebel-stats");
    if (statsRequest != null) {
      this.request = request;
      this.response = response;
      this.context = null;
      this.headers = headerMap;
    } else {
      context = resolveContext(headerMap);
      RemotingSession session = RemotingAuthenticator.createSession(request, response, context);
      this.request = session.getRequest();
      this.response = session.getResponse();
      // The headers are read again from the session's request, since the authenticator may hand
      // back a different request object.
      headers = new HeaderMap(this.request);
    }
  }

  /**
   * Returns true also on failure. If the constructor threw, command is still null, and the error
   * headers go to the original response rather than the session's wrapped one.
   */
  public static boolean handle(RemotingRequestFacade request, RemotingResponseFacade response) {
    StopWatch w = log.createStopWatch("RemotingRequest#handle");
    RemotingRequest command = null;
    try {
      command = new RemotingRequest(request, response);
      command.run();
      return true;
    } catch (Throwable e) {
      log.errorEcho(e);
      Map<String, String> headers = new HashMap<>();
      // Only a RemotingException carries a specific code; anything else, such as a
      // NullPointerException, is reported as ERR_UNKNOWN.
      String errorCode = e instanceof RemotingException ? ((RemotingException)e).getErrorCode() : "ERR_UNKNOWN";
      headers.put("x-rebel-response", errorCode);
      headers.put("x-rebel-responseMessage", e.getMessage());
      headers.put("x-rebel-version", PluginConfig.getSpecificationVersion());
      headers.put("x-rebel-server-version", PluginConfig.getSpecificationVersion());
      writeHeaders(command != null ? command.response : response, headers);
      return true;
    } finally {
      w.stop();
    }
  }

  /**
   * The presence of x-rebel-mac makes x-rebel-id a hash rather than a plain id. Only a present but
   * unmatched value throws; with no x-rebel-id header, the registry's result for a null key is
   * returned as is.
   */
  private RemotingApp resolveContext(HeaderMap headerMap) {
    String idOrHash = headerMap.getHeader("x-rebel-id");
    RemotingApp context = null;
    if (headerMap.containsHeader("x-rebel-mac")) {
      context = RemotingRegistry.getInstance().findByHash(idOrHash);
      if (idOrHash != null && context == null) {
        DeploymentTimes.markUnknownIdTime();
        throw new RemotingException("ERR_UNKNOWN_REBEL_HASH", "Remoting module with hash " + idOrHash + " was not found");
      }
    } else {
      context = RemotingRegistry.getInstance().findById(idOrHash);
      if (idOrHash != null && context == null) {
        DeploymentTimes.markUnknownIdTime();
        throw new RemotingException("ERR_UNKNOWN_REBEL_ID", "Remoting module '" + idOrHash + "' was not found");
      }
    }
    return context;
  }

  /**
   * The running-request counter is decremented in finally, so it stays balanced even when creating
   * or executing the command throws.
   */
  private void run() throws Exception {
    try {
      RequestInterceptorUtil.runningRemotingRequestCount.incrementAndGet();
      RemotingCommand commandExecutor = createCommand();
      RemotingResponse response = commandExecutor.execute();
      writeHeaders(this.response, response.getHeaders());
      writeBody(response);
    } finally {
      RequestInterceptorUtil.runningRemotingRequestCount.decrementAndGet();
    }
  }

  private static void writeHeaders(RemotingResponseFacade response, Map<String, String> headers) {
    log.info("Writing response headers: " + headers);
    // Setting the headers before writing the body
    for (Map.Entry<String, String> entry : headers.entrySet()) {
      response.setHeader(entry.getKey(), entry.getValue());
    }
  }

  /**
   * The output stream is closed even when there is no body; an IOException from writing or closing
   * becomes ERR_UNKNOWN.
   */
  private void writeBody(RemotingResponse response) {
    try {
      byte[] body = response.getBody();
      OutputStream out = this.response.getOutputStream();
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
   * Headers are checked in a fixed order and the first match wins: a request with both
   * x-rebel-batch and x-rebel-path becomes a BatchUploadHandler. An x-rebel-transaction value
   * other than begin, commit or rollback falls through to ERR_UNKNOWN_COMMAND.
   */
  private RemotingCommand createCommand() {
    if (headers.containsHeader("x-rebel-stats")) {
      return new StatsHandler(this);
    } else if (headers.containsHeader("x-rebel-info")) {
      return new InfoTransaction(this);
    } else if (headers.containsHeader("x-rebel-batch")) {
      return new BatchUploadHandler(this);
    } else if (headers.containsHeader("x-rebel-path")) {
      return new FileUploadHandler(this);
    } else if (headers.containsHeader("x-rebel-transaction")) {
      String command = headers.getHeader("x-rebel-transaction");
      if (command.equals("begin")) {
        return new SyncTransaction(this);
      } else if (command.equals("commit")) {
        return new CommitTransaction(this);
      } else if (command.equals("rollback")) {
        return new RollbackTransaction(this);
      }
    }
    throw new RemotingException("ERR_UNKNOWN_COMMAND",
        "Unknown command, please make sure both JRebel is up to date");
  }

  public HeaderMap getHeaders() {
    return headers;
  }

  public RemotingApp getContext() {
    return context;
  }

  /**
   * Each call wraps the raw input stream in a new GZIPInputStream, which reads the gzip header at
   * once, so a body that is not gzip fails here with ERR_UNKNOWN.
   */
  public InputStream getRequestStream() {
    try {
      //requests are gzipped by the client
      return new GZIPInputStream(request.getInputStream());
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Error opening InputStream", e);
    }
  }
  
}
