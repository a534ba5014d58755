package com.talnolio.http;


import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.auth.Credentials;
import org.zeroturnaround.bundled.org.apache.http.auth.UsernamePasswordCredentials;
import org.zeroturnaround.bundled.org.apache.http.client.config.RequestConfig;
import org.zeroturnaround.bundled.org.apache.http.conn.routing.HttpRoutePlanner;
import org.zeroturnaround.bundled.org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.impl.client.BasicCredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.impl.client.HttpClientBuilder;
import org.zeroturnaround.bundled.org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.zeroturnaround.bundled.org.apache.http.impl.conn.SystemDefaultRoutePlanner;

public abstract class HttpClientHelper {

  private static final Logger log = LoggerFactory.getLogger(HttpClientHelper.class);

  /**
   * Creates HttpClientBuilder with timeout and provided ProxyProvider already set for usage.
   * @param timeout timeout for connection and read phase
   * @param proxyProvider provides for ProxyConfiguration
   * @return HttpClientBuilder with timeout, ProxyConfiguration and default RoutePlanner set
   */
  public static HttpClientBuilder defaultClient(int timeout, ProxyProvider proxyProvider) {
    // One instance serves as both route planner cache and credentials provider, so credentials
    // recorded when a proxy is picked are the ones found on a proxy auth challenge. Keep it
    // shared.
    CachedCredentials settingsCache = new CachedCredentials();
    return HttpClientBuilder.create()
        .setDefaultRequestConfig(RequestConfig.custom()
            .setConnectTimeout(timeout)
            .setSocketTimeout(timeout)
            .build())
        .setSSLSocketFactory(createSslSocketFactory())
        .setRoutePlanner(systemDefaultRoutePlanner(proxyProvider, settingsCache))
        .setDefaultCredentialsProvider(settingsCache);
  }

  /**
   * HTTPS SocketFactory that uses the system trust store and host name verification
   */
  public static LayeredConnectionSocketFactory createSslSocketFactory() {
    try {
      return SSLConnectionSocketFactory.getSystemSocketFactory();
    } catch (Exception exc) {
      // Failure is logged and null returned instead of thrown, so building the client still goes
      // ahead.
      log.warn("SocketFactory creation failed", exc);
      return null;
    }
  }

  /**
   * This routePlanner sets proxy for HttpClient calls to given server.
   * IF considers proxy from returned from ProxyProvider
   * ELSE system defined selector is used
   */
  public static HttpRoutePlanner systemDefaultRoutePlanner(ProxyProvider proxyProvider, final CachedCredentials cache) {
    return new SystemDefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE, proxySelector(proxyProvider, cache));
  }

  private static java.net.ProxySelector proxySelector(final ProxyProvider proxyProvider, final CachedCredentials cache) {
    // Without a provider the JVM-wide default selector decides for every request.
    if (proxyProvider == null) {
      log.debug("ProxySelector with ProxyProvider null");
      return java.net.ProxySelector.getDefault();
    }
    return new java.net.ProxySelector() {
      @Override
      public List<Proxy> select(URI uri) {
        try {
          // Always exactly one entry, either NO_PROXY or a single HTTP proxy.
          return Collections.singletonList(selectProxy(uri, cache));
        } catch (IOException e) {
          // select() cannot throw checked exceptions, so a URL conversion failure is rethrown
          // unchecked.
          throw new IllegalStateException(e);
        }
      }

      private Proxy selectProxy(URI uri, CachedCredentials cache) throws IOException {
        ProxySettings proxy = proxyProvider.getProxyFor(toUrlWithoutHandler(uri));
        log.debug("ProxySelector with ProxySettings: {} -> {}", uri, proxy);
        if (proxy == null) {
          return Proxy.NO_PROXY;
        }
        // Credentials are stored before the proxy is returned, so they exist by the time the proxy
        // asks for authentication.
        cache.add(proxy);
        // The proxy type is HTTP for https targets too.
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.proxyHost, proxy.proxyPort));
      }

      @Override
      public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        log.debug("Connect failed to uri: {}, addr: {}", uri, sa, ioe);
      }
    };
  }

  /**
   * Passing a handler means the URL constructor needs no registered handler for the scheme; the
   * URL only carries protocol, host and path.
   */
  private static URL toUrlWithoutHandler(URI uri) throws MalformedURLException {
    return new URL(null, uri.toString(), new DummyURLStreamHandler());
  }

  // this is a no-op handler as we don't actually need a working URL handler to work here
  // we're just using URL as a convenient value holder for the protocol/host/path triplet
  private static class DummyURLStreamHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL u) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Credentials are keyed by proxy host and port; adding settings for the same host and port
   * replaces the earlier entry.
   */
  private static class CachedCredentials extends BasicCredentialsProvider {

    void add(ProxySettings settings) {
      // Settings without authentication leave any credentials already stored for that host and
      // port in place.
      if (!settings.needsAuthentication()) {
        return;
      }
      setCredentials(
          new AuthScope(settings.proxyHost, settings.proxyPort),
          new UsernamePasswordCredentials(settings.proxyUser, settings.proxyPassword));
    }

    @Override
    public Credentials getCredentials(AuthScope authscope) {
      Credentials credentials = super.getCredentials(authscope);
      log.debug("Proxy credentials for authScope {}, {}", authscope, credentials);

      return credentials;
    }
  }
}
