package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Tests the connection to a remote server: whether its address answers as a JRebel remote server
 * (an info request, x-rebel-info with the IDE's x-rebel-version, answered with x-rebel-response OK
 * and a gzipped JSON line holding the server's version), off the calling thread.
 */
public class InfoRequestUtil {

  /** Told what the test found; the last message comes with finished set. */
  public interface Listener {
    void onResponse(String message, boolean isSuccess, boolean finished);
  }

  private static final String RESPONSE_HEADER = "x-rebel-response";

  public static void checkConnection(RemoteServerConfiguration server, Listener listener, String jrebelVersion) {
    listener.onResponse("Connecting to " + server.getUrl() + "...", true, false);
    Thread thread = new Thread(() -> {
      try {
        HttpURLConnection connection = (HttpURLConnection) server.getUrl().toURL().openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("x-rebel-info", "true");
        connection.setRequestProperty("x-rebel-version", jrebelVersion);
        if (server.isUseHttpBasicAuthentication()) {
          String credentials = server.getHttpBasicAuthenticationUser() + ":" + server.getHttpBasicAuthenticationPassword();
          connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        connection.setDoOutput(true);
        connection.getOutputStream().close();
        int code = connection.getResponseCode();
        String response = connection.getHeaderField(RESPONSE_HEADER);
        String serverVersion = null;
        if ("OK".equals(response)) {
          try (Reader reader = new InputStreamReader(new GZIPInputStream(connection.getInputStream()), StandardCharsets.UTF_8)) {
            serverVersion = (String) ((JSONObject) JSONValue.parse(reader)).get("jrebel-version");
          }
        }
        if (response == null) {
          listener.onResponse("No JRebel remote server answers at this address (HTTP " + code + ")", false, true);
        } else if (serverVersion == null) {
          listener.onResponse("The server answered " + response + ": " + connection.getHeaderField("x-rebel-responseMessage"), false, true);
        } else if (!serverVersion.equals(jrebelVersion)) {
          listener.onResponse("Connected. The server runs JRebel " + serverVersion + ", the IDE " + jrebelVersion, true, true);
        } else {
          listener.onResponse("Connected to JRebel " + serverVersion, true, true);
        }
      } catch (Exception e) {
        listener.onResponse("Connection failed: " + e.getMessage(), false, true);
      }
    }, "rebel-remote-server-test");
    thread.setDaemon(true);
    thread.start();
  }
}
