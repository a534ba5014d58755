package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.talnolio.jrebel.bundled.org.json.JSONArray;
import com.talnolio.jrebel.bundled.org.json.JSONObject;

/**
 * A lease answer: the lease, the server's signature over it and the license it was taken from.
 * Dates are milliseconds since the epoch.
 */
class ExtendedLicenseResponse extends LicenseServerResponse {

  final Long licenseId;
  final String serverRandomness;
  final String signature;
  final String serverGuid;
  final String serverVersion;
  final boolean evaluationLicense;
  final boolean offline;
  final Calendar validFrom;
  final Calendar validUntil;
  final String company;
  final String orderId;
  final List<String> zeroIds;
  final List<String> accountIds;
  final String seatPoolType;
  final Calendar licenseValidFrom;
  final Calendar licenseValidUntil;
  final Calendar licenseValidFromShortest;
  final Calendar licenseValidUntilShortest;

  ExtendedLicenseResponse(JSONObject json) {
    super(json);
    licenseId = json.has("licenseId") ? json.getLong("licenseId") : null;
    serverRandomness = json.optString("serverRandomness", null);
    signature = json.optString("signature", "");
    serverGuid = json.optString("serverGuid", null);
    serverVersion = json.optString("serverVersion", null);
    evaluationLicense = json.optBoolean("evaluationLicense");
    offline = json.optBoolean("offline");
    validFrom = date(json, "validFrom");
    validUntil = date(json, "validUntil");
    company = json.optString("company", null);
    orderId = json.optString("orderId", null);
    zeroIds = list(json, "zeroIds");
    accountIds = list(json, "accountIds");
    seatPoolType = json.optString("seatPoolType", null);
    licenseValidFrom = date(json, "licenseValidFrom");
    licenseValidUntil = date(json, "licenseValidUntil");
    licenseValidFromShortest = date(json, "licenseValidFromShortest");
    licenseValidUntilShortest = date(json, "licenseValidUntilShortest");
  }

  private static Calendar date(JSONObject json, String key) {
    if (!json.has(key) || json.isNull(key)) {
      return null;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(json.getLong(key));
    return calendar;
  }

  private static List<String> list(JSONObject json, String key) {
    List<String> result = new ArrayList<>();
    JSONArray array = json.optJSONArray(key);
    for (int i = 0; array != null && i < array.length(); i++) {
      result.add(array.getString(i));
    }
    return result;
  }
}
