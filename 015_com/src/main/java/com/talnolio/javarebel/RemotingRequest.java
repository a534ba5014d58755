/*
 * Handles one remoting HTTP request. The headers pick a module and a command; the command runs,
 * and its response headers and gzip body are copied to the outgoing response. handle is the entry
 * point: a RemotingException thrown while constructing, such as an unknown module, becomes error
 * headers there. Errors during process become error headers inside process itself. Stats requests
 * skip module resolution and request wrapping.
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

public class RemotingRequest {
  private final static Logger logger = LoggerFactory.getLogger("Remoting");

  private final RemotingRequestFacade request;
  private final RemotingResponseFacade response;

  private final RemotingModule module;
  private final RequestHeaders headers;

  public RemotingRequest(RemotingRequestFacade request, RemotingResponseFacade response) {
    // TODO refactor handling of raw requests
    final RequestHeaders rawHeaders = new RequestHeaders(request);
    logger.info("Raw headers: " + rawHeaders);
    // stats requests use the raw request without resolving a module
    if (rawHeaders.get("x-rebel-stats") != null) {
      this.request = request;
      this.response = response;
      this.module = null;
      this.headers = rawHeaders;
    } else {
      // The module is resolved first because wrap takes it. Headers are then re-read from the
      // wrapped request instead of reusing the raw ones.
      module = findModule(rawHeaders);
      RequestResponsePair t = RemotingRequestFactory.wrap(request, response, module);
      this.request = t.getRequest();
      this.response = t.getResponse();
      this.headers = new RequestHeaders(this.request);
    }
  }

  /**
   * Returns true whenever it completes normally, even after a RemotingException. Exceptions of
   * other types thrown by the constructor propagate, with the stopwatch still stopped.
   */
  public static boolean handle(RemotingRequestFacade request, RemotingResponseFacade response) {
    StopWatch timer = logger.createStopWatch("RemotingRequest#handle");
    try {
      new RemotingRequest(request, response).process();
      return true;
    } catch (RemotingException e) {
      logger.echo("Error: " + e.getMessage()); // TODO only if not custom command?
      logger.error(e);
      response.setHeader("x-rebel-response", e.getErrorCode());
      response.setHeader("x-rebel-responseMessage", e.getMessage());
      response.setHeader("x-rebel-version", RebelSettings.getSpecificationVersion2());
      return true; // TODO false in case of error or no handler?
    } finally {
      timer.stop();
    }
  }

  /**
   * With x-rebel-mac present, x-rebel-id is looked up as a module hash, otherwise as a module id.
   * A missing x-rebel-id gives a null module without error. A given id with no match logs the
   * registered modules and fails with ERR_UNKNOWN_REBEL_HASH or ERR_UNKNOWN_REBEL_ID.
   */
  private RemotingModule findModule(RequestHeaders headers) {
    String id = headers.get("x-rebel-id");
    RemotingModule module = null;
    if (headers.contains("x-rebel-mac")) {
      module = RemotingRegistry.getInstance().getByHash(id);
      if (id != null && module == null) {
        RemotingDiagnostics.logRegisteredModules();
        throw new RemotingException("ERR_UNKNOWN_REBEL_HASH", "Remoting module with hash " + id + " was not found");
      }
    } else {
      module = RemotingRegistry.getInstance().getById(id);
      if (id != null && module == null) {
        RemotingDiagnostics.logRegisteredModules();
        throw new RemotingException("ERR_UNKNOWN_REBEL_ID", "Remoting module '" + id + "' was not found");
      }
    }
    return module;
  }

  /**
   * The running-request counter is decremented in finally, so it stays balanced even when the
   * command throws.
   */
  public void process() {
    try {
      RequestInterceptorUtil.runningRemotingRequestCount.incrementAndGet();
      RemotingResponse remotingResponse = createCommand().execute();
      writeHeaders(remotingResponse.getHeaders());
      writeBody(remotingResponse);
    } catch (final Throwable e) {
      logger.errorEcho(e);
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("x-rebel-response", e instanceof RemotingException ? ((RemotingException)e).getErrorCode() : "ERR_UNKNOWN");
      headers.put("x-rebel-responseMessage", e.getMessage());
      headers.put("x-rebel-version", RebelSettings.getSpecificationVersion2());
      headers.put("x-rebel-server-version", RebelSettings.getSpecificationVersion2());
      writeHeaders(headers);
    } finally {
      RequestInterceptorUtil.runningRemotingRequestCount.decrementAndGet();
    }
  }

  private void writeHeaders(Map<String, String> headers) {
    logger.info("Writing response headers: " + headers);
    for (Map.Entry<String, String> e : headers.entrySet()) {
      response.setHeader(e.getKey(), e.getValue());
    }
  }

  /**
   * The output stream is closed even when the body is null, so an empty response is still
   * completed. An IOException becomes a RemotingException, which process then reports as headers.
   */
  private void writeBody(RemotingResponse remotingResponse) {
    try {
      byte[] body = remotingResponse.getBody();
      OutputStream responseStream = response.getOutputStream();
      if (body == null) {
        logger.debug("Response body is empty.");
      } else {
        logger.info("Writing response body. Length: " + body.length);
        responseStream.write(body);
      }
      responseStream.close();
      logger.debug("Stream closed.");
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Failed to write response body", e);
    }
  }

  /**
   * Checks run in a fixed order, so a request carrying several command headers gets the first
   * match: info, then stats, batch, path and transaction. A transaction header other than begin,
   * commit or rollback falls through to ERR_UNKNOWN_COMMAND.
   */
  private RemotingCommand createCommand() {
    if (headers.contains("x-rebel-info")) {
      return new InfoCommand(this);
    }
    if (headers.contains("x-rebel-stats")) {
      return new StatsCommand(this);
    }
    if (headers.contains("x-rebel-batch")) {
      return new BatchCommand(this);
    }
    if (headers.contains("x-rebel-path")) {
      return new PathCommand(this);
    }
    if (headers.contains("x-rebel-transaction")) {
      String action = headers.get("x-rebel-transaction");
      if (action.equals("begin")) {
        return new BeginTransactionCommand(this);
      } else if (action.equals("commit")) {
        return new CommitTransactionCommand(this);
      } else if (action.equals("rollback")) {
        return new RollbackTransactionCommand(this);
      }
    }
    throw new RemotingException("ERR_UNKNOWN_COMMAND", "Unknown command, please make sure both JRebel is up to date");
  }

  public RequestHeaders getHeaders() {
    return headers;
  }

  public RemotingModule getModule() {
    return module;
  }

  /**
   * The request body is expected to be gzip-compressed. GZIPInputStream reads the gzip header when
   * constructed, so a non-gzip body fails here with ERR_UNKNOWN.
   */
  public InputStream getRequestBody() {
    try {
      InputStream body = new GZIPInputStream(request.getInputStream());
      return body;
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "Error opening InputStream", e);
    }
  }

}
