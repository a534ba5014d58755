package com.talnolio.javarebel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpResponse;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ParseException;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.HttpClientResponseHandler;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.talnolio.jrebel.bundled.org.json.JSONException;
import com.talnolio.jrebel.bundled.org.json.JSONObject;

/**
 * Reads a license server answer. Licensing errors leave as an IOException whose cause is the
 * LicensingException or ActivationException, which the client unwraps.
 */
class LicenseResponseHandler implements HttpClientResponseHandler<JSONObject> {

  final LicenseServerClient licenseServer;
  final Object definedUserId;

  LicenseResponseHandler(LicenseServerClient licenseServer, Object definedUserId) {
    this.licenseServer = licenseServer;
    this.definedUserId = definedUserId;
  }

  @Override
  public JSONObject handleResponse(ClassicHttpResponse response) throws IOException {
    String body;
    try {
      body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
    } catch (ParseException e) {
      throw new IOException(e);
    }
    if (response.getCode() / 100 != 2) {
      throw new IOException(new ServerErrorException(licenseServer.describeHttpError(response.getCode())));
    }

    JSONObject json;
    try {
      json = new JSONObject(body);
    } catch (JSONException e) {
      throw new IOException(new UnexpectedResponseException());
    }

    if (!licenseServer.isSupportedProtocol(json.optString("serverProtocolVersion", null))) {
      licenseServer.warnUpgradeRequired();
      licenseServer.notifyUpgradeRequired();
      throw new IOException(new LicensingException("License Server 3 or newer required."));
    }

    LicenseServerResponse status = new LicenseServerResponse(json);
    // An answer without a status code, or with SUCCESS, carries the data asked for.
    if (status.statusCode == null || "SUCCESS".equals(status.statusCode)) {
      return json;
    }
    if (licenseServer.isRebelClientStatus(status.statusCode) || licenseServer.isOfflineLeasesForbidden(status.statusCode)) {
      Object message = definedUserId != null ? definedUserId : status.statusMessage;
      throw new IOException(licenseServer.createActivationException(status.statusCode, message, status.statusParameter));
    }
    throw new IOException(new LicensingException(licenseServer.toLicensingMessage(status)));
  }
}
