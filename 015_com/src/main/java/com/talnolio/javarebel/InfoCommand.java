/*
 * Answers an info request with one JSON line holding the version and, under data and module-ids,
 * the ids of all registered remoting modules. The constructor rejects a request without a client
 * version header, so execute only runs once that check has passed.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.json.simple.JSONArray;
import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.zeroturnaround.javarebel.remoting.RemotingManagerFactory;

public class InfoCommand extends RemotingRequestHandler {

  public InfoCommand(RemotingContext2 context) {
    super(context);
    validateVersion();
  }

  @Override
  public RemotingResponse execute() {
    RemotingResponse response = new RemotingResponse();
    try {
      response.setHeader("x-rebel-response", "OK");

      JSONObject result = new JSONObject();
      result.put("jrebel-version", RebelSettings.getSpecificationVersion2());

      JSONObject data = new JSONObject();
      JSONArray moduleIds = new JSONArray();
      moduleIds.addAll(RemotingManagerFactory.getInstance().getRemotingIds());

      data.put("module-ids", moduleIds);
      result.put("data", data);

      // try-with-resources closes the writer and with it the response output stream.
      try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8))) {
        writer.write(result.toJSONString() + "\n");
        writer.flush();
      }
      return response;
    } catch (Exception e) {
      // Any failure here, including a write error, is reported as ERR_UNKNOWN without the cause
      // attached.
      throw new RemotingException(ErrorCodes.ERR_UNKNOWN, "cannot write INFO");
    }
  }

  private void validateVersion() {
    String version = store.getHeader(HeaderNames.HEADER_VERSION);
    // An empty version counts as missing.
    if (version == null || version.isEmpty()) {
      throw new RemotingException(ErrorCodes.ERR_MISSING_VERSION, "Client Version is required in the header");
    }
  }
}
