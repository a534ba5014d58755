/*
 * Answers a stats request with a JSON body built from the licensing runtime's stats message.
 * execute hands a new response to writeResponse. That method sets the x-rebel-response and
 * x-rebel-responseMessage headers, then writes the JSON as UTF-8 with a trailing newline. If
 * gathering stats fails, an error JSON holding the exception and its stack trace is written
 * instead, under ERR_UNKNOWN. A write failure surfaces as a RemotingException.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.json.JSONObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public class StatsHandler extends RemotingCommand {
  private static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  public StatsHandler(RemotingRequest request) {
    super(request);
  }

  @Override
  public RemotingResponse execute() {
    try {
      RemotingResponse response = new RemotingResponse();
      writeResponse(response);
      return response;
    } catch (IOException e) {
      throw new RemotingException("ERR_UNKNOWN", "cannot write STATS");
    }
  }

  private void writeResponse(RemotingResponse response) throws IOException {
    String result;
    try {
      result = buildStatsJson();

      response.setHeader("x-rebel-response", "OK");
      response.setHeader("x-rebel-responseMessage", "Everything OK with STATS");
    } catch (Exception e) {
      result = errorJson(e);
      response.setHeader("x-rebel-response", "ERR_UNKNOWN");
      response.setHeader("x-rebel-responseMessage", "Failed to gather STATS");
    }

    Writer out = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
    try {
      out.write(result + "\n");
    } finally {
      // Closing the writer also closes the response output stream beneath it.
      out.close();
    }
  }

  private String errorJson(Exception e) {
    JSONObject json = new JSONObject();
    try {
      json.put("status", "error");
      json.put("error", "ERR_UNKNOWN");
      json.put("errorMessage", e.toString());

      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw, true);
      e.printStackTrace(pw);
      json.put("stacktrace", sw.getBuffer().toString());
      json.put("serverVersion", PluginConfig.getSpecificationVersion());
    } catch (Throwable t) {}
    String out = json.toString();
    logger.debug("out " + out);
    return out;
  }

  private String buildStatsJson() {
    JSONObject json = new JSONObject();
    ReportMessage coreMessage = LicensingManager.getRuntime().getStatsMessage();
    // A null message leaves the object empty, so the body is "{}".
    if (coreMessage == null) {
      logger.info("core message is null");
    } else {
      logger.info("core message: " + coreMessage.toString());
      for (Map.Entry<String, ?> entry : coreMessage.getProperties().entrySet()) {
        json.put(entry.getKey(), entry.getValue());
      }
      // More than one registered guid marks the stats as multiuser.
      if (RemotingRegistry.getInstance().getGuids().size() > 1) {
        json.put("remote-multiuser", true);
      }
    }
    String out = json.toString();
    logger.info("JSON data: " + out);
    return out;
  }
}
