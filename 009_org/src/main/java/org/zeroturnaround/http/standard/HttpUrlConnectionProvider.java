/*
 * Sends one HTTP request through HttpURLConnection and returns its status code and UTF-8 body as a
 * Response. Request supplies the URL for the method, the headers and the form parameters; a POST
 * with parameters sends them as a URL-encoded body. The trust manager and hostname flag come from
 * the setters and take effect only for HTTPS connections, so they must be set before
 * executeRequest. Redirect strategies are ignored.
 */
package org.zeroturnaround.http.standard;

import java.io.Closeable;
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

import org.apache.http.client.RedirectStrategy;
import org.zeroturnaround.http.HttpConstants;
import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;

/**
 * HTTP provider implementation based on HttpUrlConnection.
 */
public class HttpUrlConnectionProvider implements HttpProvider, HttpConstants {

  private boolean verifyHostnames = true; // verify by default
  /**
   * Null until setTrustStrategy is called; while null, HTTPS connections use the connection's
   * default socket factory.
   */
  private TrustManager trustManager;

  @Override
  public Response executeRequest(String requestMethod, Request request) throws IOException {
    StringBuilder body = new StringBuilder();

    // execute request
    int code = -1;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) request.urlFor(requestMethod).openConnection();

      conn.setRequestMethod(requestMethod);

      // configures headers
      for (Request.Pair header : request.getHeaders()) {
        conn.addRequestProperty(header.key, header.value);
      }

      byte[] requestBytes = null;
      // A body is sent only for a POST that has parameters; Content-Length counts the encoded
      // bytes, not characters.
      if ("POST".equals(requestMethod) &&
        request.hasParams()) {
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        requestBytes = request.urlEncodedParams().getBytes("UTF-8");
        conn.setRequestProperty("Content-Length", String.valueOf(requestBytes.length));
      }

      // The TLS settings are applied before connect, because the socket factory and verifier must
      // be in place when the handshake happens.
      if (conn instanceof HttpsURLConnection) {
        if (trustManager != null) {
          ((HttpsURLConnection) conn).setSSLSocketFactory(new ZTSSLSocketFactory(trustManager));
        }
        if (!verifyHostnames) {
          ((HttpsURLConnection) conn).setHostnameVerifier(AllowAllHostnameVerifier.INSTANCE);
        }
      }

      conn.connect();

      // Writing starts only after connect; requestBytes is non-null only when the POST branch
      // above filled it.
      if ("POST".equals(requestMethod) && requestBytes != null) {
        OutputStream out = null;
        try {
          out = conn.getOutputStream();
          out.write(requestBytes);
          out.flush();
        } finally {
          closeQuietly(out);
        }
      }

      InputStream inStream = null;
      try {
        // HttpURLConnection throws IOException here for error statuses, which the catch below
        // turns into a Response.
        inStream = conn.getInputStream();
        InputStreamReader in = new InputStreamReader(inStream, "UTF-8");
        char[] buf = new char[128];
        int len;
        while ((len = in.read(buf)) != -1) {
          body.append(buf, 0, len);
        }

        code = conn.getResponseCode();
      } finally {
        closeQuietly(inStream);
        // Runs whether reading succeeded or not, so the connection is released even when the
        // status code is recovered below.
        disconnectQuietly(conn);
      }
    } catch (IOException e) {
      // If the connection was never opened there is no status to recover, so the original
      // exception propagates.
      if (conn == null) {
        throw e;
      } else {
        try {
          // Recovers the status of an error reply, e.g. a proxy answering 407 yields Response(407,
          // "") instead of an exception, which is what ProxyValidator checks for.
          code = conn.getResponseCode();
        } catch (Exception ex) {
          // When no status can be read either, the original exception is rethrown rather than this
          // one.
          throw e;
        }
      }
    }

    return new Response(code, body.toString());
  }

  /**
   * Cleanup helpers swallow every exception so that cleanup cannot replace the result or the
   * exception already under way.
   */
  private void disconnectQuietly(HttpURLConnection conn) {
    if (conn != null) {
      try {
        conn.disconnect();
      } catch (Exception ignore) {
      }
    }
  }

  private void closeQuietly(Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Exception ignore) {
      }
    }
  }

  @Override
  public void setVerifyHostnames(boolean value) {
    this.verifyHostnames = value;
  }

  @Override
  public void setTrustStrategy(ZTTrustStrategy trustStrategy) throws GeneralSecurityException {
    // The wrapper is built at once, so any problem with the strategy's trust store is thrown here
    // rather than at request time.
    this.trustManager = new TrustStrategyWrapper(trustStrategy);
  }

  @Override
  public void setRedirectStrategy(RedirectStrategy strategy) {
    // the feature is not supported
  }

  /**
   * Accepts every hostname; it is installed only when setVerifyHostnames(false) was called.
   */
  public static final class AllowAllHostnameVerifier implements HostnameVerifier {

    public static final AllowAllHostnameVerifier INSTANCE = new AllowAllHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
      return true;
    }

  }

}
