package com.talnolio.jrebel.remoting.util;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Tests the connection to a remote server: whether its address answers as a JRebel remote server
 * (its answer carries the server's JRebel version), off the calling thread.
 */
public class InfoRequestUtil {

  /** Told what the test found; the last message comes with finished set. */
  public interface Listener {
    void onResponse(String message, boolean isSuccess, boolean finished);
  }

  private static final String SERVER_VERSION_HEADER = "x-rebel-server-version";

  public static void checkConnection(RemoteServerConfiguration server, Listener listener, String jrebelVersion) {
    listener.onResponse("Connecting to " + server.getUrl() + "...", true, false);
    Thread thread = new Thread(() -> {
      try {
        HttpURLConnection connection = (HttpURLConnection) server.getUrl().toURL().openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        if (server.isUseHttpBasicAuthentication()) {
          String credentials = server.getHttpBasicAuthenticationUser() + ":" + server.getHttpBasicAuthenticationPassword();
          connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        int code = connection.getResponseCode();
        String serverVersion = connection.getHeaderField(SERVER_VERSION_HEADER);
        if (serverVersion == null) {
          listener.onResponse("No JRebel remote server answers at this address (HTTP " + code + ")", false, true);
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
