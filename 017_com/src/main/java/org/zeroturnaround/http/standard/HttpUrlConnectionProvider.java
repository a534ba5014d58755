/*
 * Sends one HTTP request through HttpURLConnection and returns its status code and UTF-8 body as a
 * Response. executeRequest opens a connection for the request's URL, form-encodes POST parameters
 * into a body, applies the optional TLS settings, connects, writes the body and then reads the
 * whole reply. The two setters change state that every later call reads: setTrustStrategy installs
 * a TrustStrategyWrapper, which each https connection uses through a ZTSSLSocketFactory, and
 * setVerifyHostnames(false) makes https connections accept any host name. Plain http connections
 * ignore both settings.
 */
package org.zeroturnaround.http.standard;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;

public class HttpUrlConnectionProvider implements HttpProvider {

  private boolean verifyHostnames = true;
  private TrustManager trustManager;

  public Response executeRequest(String method, Request request) throws IOException {
    StringBuffer sb = new StringBuffer();
    // Stays -1 only if no status could be read on either the success path or the error path.
    int responseCode = -1;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) request.urlFor(method).openConnection();
      conn.setRequestMethod(method);

      // Remains null unless this is a POST with parameters, and the write after connect checks it,
      // so a POST without parameters sends no body.
      byte[] data = null;
      // Set up POST data
      if ("POST".equals(method) && request.hasParams()) {
        conn.setDoOutput(true);
        conn.setUseCaches(false);

        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // Content-Length is taken from the encoded UTF-8 bytes, so the header matches exactly the
        // bytes written after connect.
        data = request.urlEncodedParams().getBytes("UTF-8");
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));
      }
      // support for a custom SSL trust manager
      if (conn instanceof HttpsURLConnection) {
        // A new factory is built for each request, so its lazily created SSLContext is never
        // shared between calls.
        if (trustManager != null) {
          ((HttpsURLConnection) conn).setSSLSocketFactory(new ZTSSLSocketFactory(trustManager));
        }
        // Optionally disable hostname verification.
        if (!verifyHostnames) {
          ((HttpsURLConnection) conn).setHostnameVerifier(AllowAllHostnameVerifier.INSTANCE);
        }
      }
      // Connects only after every request property and TLS setting is applied, because a
      // connection rejects these changes once it is connected.
      conn.connect();
      // POST data if any
      if ("POST".equals(method) && data != null) {
        OutputStream out = null;
        try {
          out = conn.getOutputStream();
          out.write(data);
          out.flush();
        } finally {
          if (out != null) {
            out.close();
          }
        }
      }
      InputStream in = null;
      try {
        in = conn.getInputStream();
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        char[] buf = new char[128];
        int len = -1;
        // Reads in 128-char chunks until end of stream; for example, a 300-char body arrives as
        // reads of 128, 128 and 44.
        while ((len = reader.read(buf)) != -1) {
          sb.append(buf, 0, len);
        }
        responseCode = conn.getResponseCode();
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (Exception ignored) {}
        }
        // The disconnect in finally releases the connection even when reading the body throws.
        if (conn != null) {
          try {
            conn.disconnect();
          } catch (Exception ignored) {}
        }
      }
    } catch (IOException e) {
      // An error status such as 404 makes getInputStream throw, and this path returns that status
      // with whatever body was collected, usually empty. If no status can be read, the original
      // exception is rethrown; this includes a failure before conn was assigned, where the null
      // access lands in the same catch.
      try {
        responseCode = conn.getResponseCode();
      } catch (Exception ex) {
        throw e;
      }
    }
    return new Response(responseCode, sb.toString());
  }

  public void setVerifyHostnames(boolean verifyHostnames) {
    this.verifyHostnames = verifyHostnames;
  }

  public void setTrustStrategy(ZTTrustStrategy trustStrategy) throws GeneralSecurityException {
    this.trustManager = new TrustStrategyWrapper(trustStrategy);
  }

  /**
   * Returns true for every host name and session, so one shared INSTANCE serves all connections.
   */
  public static final class AllowAllHostnameVerifier implements HostnameVerifier
  {

    public static AllowAllHostnameVerifier INSTANCE = new AllowAllHostnameVerifier();


    public boolean verify(String s, SSLSession sslSession) {
      return true;
    }
  }

}
