package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.json.JSONObject;

/**
 * The status part that every license server answer carries.
 */
class LicenseServerResponse {

  final String statusCode;
  final String statusMessage;
  final String statusParameter;

  LicenseServerResponse(JSONObject json) {
    statusCode = json.optString("statusCode", null);
    statusMessage = json.optString("statusMessage", null);
    statusParameter = json.optString("statusParameter", null);
  }
}
