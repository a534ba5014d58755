package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends requests over HttpURLConnection through the proxy that the resolver names for each URL; a
 * null resolver, or a null answer, connects directly.
 */
public class ProxyingTransport implements HttpTransport {

  private final ProxyResolver proxyResolver;
  private boolean trustAllCerts;
  private CertificateChecker certificateChecker;

  public ProxyingTransport(ProxyResolver proxyResolver) {
    this.proxyResolver = proxyResolver;
  }

  public HttpResponse execute(String method, HttpRequest2 request) throws IOException, GeneralSecurityException {
    URL url = request.toUrl(method);
    HttpURLConnection conn = (HttpURLConnection) openConnection(url);
    try {
      conn.setRequestMethod(method);
      if (request.getTimeout() != null) {
        conn.setConnectTimeout(request.getTimeout().intValue());
        conn.setReadTimeout(request.getTimeout().intValue());
      }
      if (conn instanceof HttpsURLConnection && (trustAllCerts || certificateChecker != null)) {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { new CheckingTrustManager() }, null);
        ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
      }
      // POST sends the params as a form body; the other methods carry them in the URL.
      if ("POST".equals(method) && request.hasParams()) {
        byte[] data = request.encodeParams().getBytes("UTF-8");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Content-Length", String.valueOf(data.length));
        OutputStream out = conn.getOutputStream();
        try {
          out.write(data);
        } finally {
          out.close();
        }
      }
      int code = conn.getResponseCode();
      InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
      return new HttpResponse(code, in == null ? "" : new String(StreamUtil.getBytesAndClose(in), "UTF-8"));
    } finally {
      conn.disconnect();
    }
  }

  /**
   * Opens the connection through the resolved proxy, with Basic proxy credentials when a user is
   * given.
   */
  protected URLConnection openConnection(URL url) throws IOException {
    ProxySettings2 settings = proxyResolver == null ? null : proxyResolver.findProxy(url);
    if (settings == null) {
      return url.openConnection(Proxy.NO_PROXY);
    }
    URLConnection conn = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.host, settings.port)));
    if (settings.user != null) {
      String credentials = settings.user + ":" + new String(settings.password);
      conn.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
    }
    return conn;
  }

  public void setTrustAllCerts(boolean trustAll) {
    this.trustAllCerts = trustAll;
  }

  public void setCertificateChecker(CertificateChecker checker) throws GeneralSecurityException {
    this.certificateChecker = checker;
  }

  /**
   * Accepts every server chain when all certificates are trusted; otherwise asks the checker.
   */
  private class CheckingTrustManager implements X509TrustManager {

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      throw new CertificateException("Client certificates are not accepted");
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      if (!trustAllCerts && !certificateChecker.isTrusted(chain, authType)) {
        throw new CertificateException("Server certificate is not trusted");
      }
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
