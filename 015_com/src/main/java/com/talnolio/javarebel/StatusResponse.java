/*
 * Turns a JSON response text into a fixed set of public final string fields. The package-private
 * constructor passes the text to parseJson, which rejects unparseable input, and the private
 * constructor copies each value by its ResponseKeys key, so a key missing from the object leaves
 * its field null.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;
import com.talnolio.jrebel.bundled.org.json.simple.JSONValue;

public class StatusResponse {

  public final String statusCode;
  public final String statusMessage;
  public final String message;
  public final String serverVersion;
  public final String serverProtocolVersion;
  public final String serverRandomness;
  public final String signature;
  public final String serverGuid;

  StatusResponse(String json) {
    // Parsing runs inside the this(...) argument because final fields can only be set in a
    // constructor and no statement may come before this(...).
    this(parseJson(json));
  }

  @SuppressWarnings("unchecked")
  private StatusResponse(JSONObject jsonMap) {
    // Each cast expects a JSON string; a number or nested object under a key throws
    // ClassCastException.
    this.statusCode = (String) jsonMap.get(ResponseKeys.statusCodeKey);
    this.statusMessage = (String) jsonMap.get(ResponseKeys.statusMessageKey);
    this.message = (String) jsonMap.get(ResponseKeys.messageKey);
    this.serverVersion = (String) jsonMap.get(ResponseKeys.serverVersionKey);
    this.serverProtocolVersion = (String) jsonMap.get(ResponseKeys.serverProtocolVersionKey);
    this.signature = (String) jsonMap.get(ResponseKeys.signatureKey);
    this.serverRandomness = (String) jsonMap.get(ResponseKeys.serverRandomnessKey);
    this.serverGuid = (String) jsonMap.get(ResponseKeys.serverGuidKey);
  }

  static JSONObject parseJson(String json) {
    // A top-level JSON array or plain value fails this cast with ClassCastException, not the
    // IllegalArgumentException below.
    JSONObject jsonMap = (JSONObject) JSONValue.parse(json);
    // JSONValue.parse returns null for text it cannot parse, and the literal null also lands here.
    if (jsonMap == null) {
      throw new IllegalArgumentException("Failed to parse json:" + json);
    }
    return jsonMap;
  }

}
