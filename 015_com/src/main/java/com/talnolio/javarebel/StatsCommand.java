/*
 * Answers a stats request with one JSON line. It copies the runtime's stats message properties and
 * adds a multiuser flag; if gathering throws, the body becomes an error report with message, stack
 * trace and server version, and the response header carries ERR_UNKNOWN instead of "OK". Only a
 * failure while writing the body becomes a RemotingException.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

/**
 * Command returning JSON response with stats from JRebel.
 */
public class StatsCommand extends RemotingRequestHandler {

  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public StatsCommand(RemotingContext2 context) {
    super(context);
  }

  @Override
  public RemotingResponse execute() {
    try {
      RemotingResponse res = new RemotingResponse();
      writeStats(res);
      return res;
    } catch (IOException e) {
      // Only a write failure reaches here; a gathering failure is turned into an error report
      // inside writeStats.
      throw new RemotingException(ErrorCodes.ERR_UNKNOWN, "cannot write STATS");
    }
  }

  private void writeStats(RemotingResponse res) throws IOException {
    String json;
    try {
      json = gatherStats();
      res.setHeader("x-rebel-response", "OK");
      res.setHeader("x-rebel-responseMessage", "Everything OK with STATS");
    } catch (Exception e) {
      json = buildErrorReport(e);
      res.setHeader("x-rebel-response", ErrorCodes.ERR_UNKNOWN);
      res.setHeader("x-rebel-responseMessage", "Failed to gather STATS");
    }
    Writer writer = new BufferedWriter(new OutputStreamWriter(res.getOutputStream(), "UTF-8"));
    try {
      writer.write(json + "\n");
    } finally {
      // Closing the writer also closes the response output stream, even if the write failed.
      writer.close();
    }
  }

  private String buildErrorReport(Exception rootCause) {
    JSONObject error = new JSONObject();
    // Any failure while building the report is ignored and the fields added so far are kept; for
    // example, if reading the version throws, the report lacks serverVersion but keeps the status,
    // the code, the message and the stack trace.
    try {
      error.put("status", "error");
      error.put("error", ErrorCodes.ERR_UNKNOWN);
      error.put("errorMessage", rootCause.toString());

      StringWriter writer = new StringWriter();
      rootCause.printStackTrace(new PrintWriter(writer, true));
      error.put("stacktrace", writer.getBuffer().toString());
      error.put("serverVersion", RebelSettings.getSpecificationVersion2());
    } catch (Throwable t) {
      // ignore
    }
    String result = error.toJSONString();
    logger.debug("out " + result);
    return result;
  }

  @SuppressWarnings({"unchecked", "ConstantConditions"})
  private String gatherStats() {
    JSONObject result = new JSONObject();
    ReportMessage message = LicensingManager.getRuntime().getStatsMessage();
    // With no stats message the body is the empty object "{}" and the headers still report OK.
    if (message == null) {
      logger.info("core message is null");
    } else {
      logger.info("core message: " + message.toString());
      // Every property is copied unchanged, which is why the unchecked warning is suppressed.
      for (Map.Entry<?, ?> e : message.getProperties().entrySet()) {
        result.put(e.getKey(), e.getValue());
      }
      // With 2 developer ids the flag "remote-multiuser":true is added; with 0 or 1 it is left
      // out.
      if (RemotingManagerFactory.getInstance().getDeveloperGuids().size() > 1) {
        result.put("remote-multiuser", Boolean.TRUE);
      }
    }

    String jsonData = result.toJSONString();
    logger.info("JSON data: " + jsonData);
    return jsonData;
  }
}
