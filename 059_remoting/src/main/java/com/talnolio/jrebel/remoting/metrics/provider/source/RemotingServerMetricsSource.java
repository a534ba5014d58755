package com.talnolio.jrebel.remoting.metrics.provider.source;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Asks a remote server for its metrics: a POST to the application's URL with the header
 * x-rebel-stats, answered with x-rebel-response OK and a JSON object.
 */
public class RemotingServerMetricsSource {

  private final RemoteServerConfiguration server;

  public RemotingServerMetricsSource(RemoteServerConfiguration server) {
    this.server = server;
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> query() throws IOException {
    HttpURLConnection connection = (HttpURLConnection) server.getUrl().toURL().openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setRequestProperty("x-rebel-stats", "true");
      if (server.isUseHttpBasicAuthentication()) {
        String credentials = server.getHttpBasicAuthenticationUser() + ":" + server.getHttpBasicAuthenticationPassword();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
      connection.setDoOutput(true);
      connection.getOutputStream().close();
      if (connection.getResponseCode() >= 400 || !"OK".equals(connection.getHeaderField("x-rebel-response"))) {
        throw new IOException("Server " + server.getUrl() + " gave no metrics: " + connection.getResponseCode() + " " + connection.getHeaderField("x-rebel-response"));
      }
      try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
        Object body = JSONValue.parse(reader);
        if (!(body instanceof JSONObject)) {
          throw new IOException("Server " + server.getUrl() + " gave no JSON object");
        }
        return (Map<String, Object>) body;
      }
    } finally {
      connection.disconnect();
    }
  }
}
