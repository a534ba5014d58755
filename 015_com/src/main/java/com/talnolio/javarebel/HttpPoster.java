/*
 * Posts a request body to an HTTP endpoint, using connect and read timeouts from Configuration2.
 * The string, JsonMap and default-content-type overloads all lead to the InputStream overload that
 * takes a content type. That overload streams the body, checks the response status, and turns any
 * IOException into a NetworkException.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts data to Bugsnag over HTTP.
 */
public class HttpPoster {

  private Configuration2 config;

  public HttpPoster(Configuration2 config) {
    this.config = config;
  }

  /**
   * Posts data to Bugsnag using the "application/json" content type.
   *
   * @throws NetworkException
   */
  public void post(String endpoint, InputStream data) throws NetworkException {
    this.post(endpoint, data, "application/json");
  }

  /**
   * Posts data to Bugsnag using the "application/json" content type.
   *
   * @throws NetworkException
   */
  public void post(String endpoint, JsonMap json) throws NetworkException, UnsupportedEncodingException {
    this.post(endpoint, json.toString(), "application/json");
  }

  /**
   * Posts data to Bugsnag
   *
   * @throws NetworkException
   */
  public void post(String endpoint, String data, String contentType) throws NetworkException, UnsupportedEncodingException {
    // Encodes the text as UTF-8 bytes and wraps them in a stream, so the network work stays in one
    // overload.
    this.post(endpoint, new ByteArrayInputStream(data.getBytes("UTF-8")), contentType);
  }

  /**
   * Posts data to Bugsnag
   *
   * @throws NetworkException
   */
  public void post(String endpoint, InputStream data, String contentType) throws NetworkException {
    HttpURLConnection conn = null;
    try {
      URL url = new URL(endpoint);
      conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(config.getConnectTimeout());
      conn.setReadTimeout(config.getReadTimeout());
      conn.setDoOutput(true);
      // Zero requests the default chunk size, so the body is sent chunked without knowing its
      // length first.
      conn.setChunkedStreamingMode(0);
      if (contentType != null) {
        conn.addRequestProperty("Content-Type", contentType);
      }
      OutputStream os = null;
      try {
        os = conn.getOutputStream();
        byte[] tmp = new byte[1024];
        int i;
        // Copies the body in 1024-byte blocks until read returns -1; the caller's stream is not
        // closed here.
        while((i = data.read(tmp)) != -1) {
          os.write(tmp, 0, i);
        }
      }
      finally {
        if (os != null)
          os.close();
      }

      int statusCode = conn.getResponseCode();
      // Integer division keeps only the status class, so any 2xx code such as 204 passes, while
      // 404 or 500 throws.
      if (statusCode / 100 != 2) {
        throw new HttpStatusException(endpoint, statusCode);
      }
    } catch(IOException e) {
      throw new NetworkException(String.format("Network error when posting to %s", endpoint), e);
    } finally {
      if (conn != null)
        conn.disconnect();
    }
  }
}
