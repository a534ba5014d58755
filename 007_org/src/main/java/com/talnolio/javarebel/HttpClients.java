/*
 * Builds the Apache HttpClient used for licensing calls, with a user-agent header, 10-second
 * connect and socket timeouts, the system SSL socket factory, proxy routing, proxy credentials, a
 * wider redirect policy and capped keep-alive. One effective ProxyProvider feeds both the route
 * planner's ProxySelector and the credentials provider, so the proxy picked for a request and the
 * credentials offered for it come from the same source. When no provider is given and native
 * proxying is requested, the JVM default ProxySelector and a plain credentials store are used
 * instead.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.http.HttpException;
import org.zeroturnaround.bundled.org.apache.http.HttpRequest;
import org.zeroturnaround.bundled.org.apache.http.HttpRequestInterceptor;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.ProtocolException;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.auth.Credentials;
import org.zeroturnaround.bundled.org.apache.http.auth.UsernamePasswordCredentials;
import org.zeroturnaround.bundled.org.apache.http.client.CredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.client.config.RequestConfig;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpUriRequest;
import org.zeroturnaround.bundled.org.apache.http.client.methods.RequestBuilder;
import org.zeroturnaround.bundled.org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.impl.client.BasicCredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.zeroturnaround.bundled.org.apache.http.impl.client.DefaultRedirectStrategy;
import org.zeroturnaround.bundled.org.apache.http.impl.client.HttpClientBuilder;
import org.zeroturnaround.bundled.org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.zeroturnaround.bundled.org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.zeroturnaround.bundled.org.apache.http.protocol.HTTP;
import org.zeroturnaround.bundled.org.apache.http.protocol.HttpContext;
import org.zeroturnaround.http.JVMProxyProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public abstract class HttpClients {

  /**
   * Shared with the nested classes, which log redirects and failed proxy connections under the
   * same licensing category.
   */
  static final LicensingLogger log = LicensingLoggerFactory.getInstance("Licensing-LS");

  private HttpClients() {}

  public static CloseableHttpClient createClient(final ProxyProvider proxyProvider, final boolean isNativeProxy) {
    log.debug("creating new http: proxy: {}, native: {}", proxyProvider, isNativeProxy);
    // Ten seconds as milliseconds (10000), cast to int because RequestConfig takes int timeouts;
    // used for both connect and socket reads.
    final int timeout = (int) TimeUnit.SECONDS.toMillis(10);

    // An explicit provider wins; otherwise, with native proxy off, JVM proxy settings are used;
    // with native proxy on and no provider the result is null, which later selects the JVM default
    // ProxySelector and a plain credentials store.
    final ProxyProvider effectiveProvider =
        proxyProvider != null ? proxyProvider : (!isNativeProxy ? new JVMProxyProvider() : null);

    // addInterceptorFirst places the user-agent interceptor ahead of other request interceptors,
    // so every outgoing request carries the header.
    return HttpClientBuilder.create()
        .addInterceptorFirst(userAgentInterceptor())
        .setDefaultRequestConfig(
            RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setSocketTimeout(timeout)
                .build())
        .setSSLSocketFactory(sslSocketFactory())
        .setRoutePlanner(
            new SystemDefaultRoutePlanner(
                DefaultSchemePortResolver.INSTANCE,
                proxySelector(effectiveProvider)
            )
        )
        .setDefaultCredentialsProvider(credentialsProvider(effectiveProvider))
        .setRedirectStrategy(new RedirectStrategy())
        .setKeepAliveStrategy(new KeepAliveStrategy(10))
        .build();
  }

  private static final HttpRequestInterceptor userAgentInterceptor() {
    return new HttpRequestInterceptor() {
      @Override
      public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        // The agent string is read from LicensingConfig on each request, not captured when the
        // client is built.
        httpRequest.setHeader(HTTP.USER_AGENT, LicensingConfig.getUserAgent());
      }
    };
  }

  private static LayeredConnectionSocketFactory sslSocketFactory() {
    // The system socket factory makes TLS trust and protocol settings follow the JVM's system
    // properties and default trust store.
    return SSLConnectionSocketFactory.getSystemSocketFactory();
  }

  private static KeyStore createKeyStore() {
    final KeyStore keyStore;
    try {
      keyStore = KeyStore.getInstance("jks");
      keyStore.load(null, null);
    } catch (Exception e) {
      log.warn("Keystore creation failed", e);
      return null;
    }
    return keyStore;
  }

  private static ProxyProvider resolveProxy(final ProxyProvider proxyProvider, final boolean isNativeProxy) {
    if (proxyProvider != null) return proxyProvider;
    if (!isNativeProxy) return new JVMProxyProvider();

    return null;
  }

  /**
   * Adapts a ProxyProvider to java.net.ProxySelector; a null provider falls back to the JVM-wide
   * default selector.
   */
  private static ProxySelector proxySelector(final ProxyProvider proxyProvider) {
    if (proxyProvider == null) return ProxySelector.getDefault();

    return new ProxySelector() {
      private ProxyProvider provider = proxyProvider;

      // Returns exactly one entry, either an HTTP proxy or NO_PROXY, so the route planner always
      // has a first entry to use.
      @Override public List<Proxy> select(final URI uri) {
        try {
          return Collections.singletonList(proxyOf(uri));
        } catch (IOException e) {
          // select cannot throw checked exceptions, so a URI that fails conversion to a URL, or
          // any IOException from the lookup, surfaces as IllegalStateException.
          throw new IllegalStateException(e);
        }
      }

      private Proxy proxyOf(URI uri) throws IOException {
        final ProxySettings proxySettings = this.provider.getProxyFor(uri.toURL());
        // A null lookup means the provider wants a direct connection for this URL.
        if (proxySettings == null) {
          //direct connection
          return Proxy.NO_PROXY;
        }
        // Any proxy the provider names is treated as an HTTP proxy at the given host and port.
        return new Proxy(
            Proxy.Type.HTTP,
            new InetSocketAddress(proxySettings.proxyHost, proxySettings.proxyPort)
        );
      }

      // Failures are only logged; the selector keeps answering the same way for later requests.
      @Override public void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
        log.debug("Connect failed to uri: {}, addr: {}", uri, socketAddress, e);
      }
    };
  }

  /**
   * Credentials are looked up per auth scope from the same provider that picks the proxy; with no
   * provider, only credentials stored explicitly in a plain BasicCredentialsProvider are
   * available.
   */
  private static CredentialsProvider credentialsProvider(final ProxyProvider proxyProvider) {
    if (proxyProvider == null) return new BasicCredentialsProvider();

    return new BasicCredentialsProvider() {
      private ProxyProvider provider = proxyProvider;

      @Override public Credentials getCredentials(final AuthScope authScope) {
        // The auth scope's host and port are turned into an http URL so the provider can be asked
        // which proxy settings apply there.
        final ProxySettings proxySettings = provider.getProxyFor(proxyUrl(authScope));
        // Only settings that report needing authentication yield a username and password;
        // otherwise the lookup falls through to credentials stored in this provider.
        if (proxySettings != null && proxySettings.needsAuthentication()) {
          return new UsernamePasswordCredentials(proxySettings.proxyUser, proxySettings.proxyPassword);
        }

        return super.getCredentials(authScope);
      }
    };
  }

  private static URL proxyUrl(final AuthScope authScope) {
    try {
      return new URL(String.format("http://%s:%d", authScope.getHost(), authScope.getPort()));
    } catch (MalformedURLException e) {
      // Rethrown unchecked because getCredentials cannot declare MalformedURLException.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Bounds how long pooled connections stay alive after a response, using the server's Keep-Alive
   * timeout when present.
   */
  static final class KeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {

    /**
     * The cap is fixed at ten minutes, 600000 ms.
     */
    private final long maxKeepAlive = TimeUnit.MINUTES.toMillis(10);

    KeepAliveStrategy(final long maxKeepAliveMinutes) {
    }

    @Override
    public final long getKeepAliveDuration(HttpResponse response, HttpContext context) {
      // The parent reads the Keep-Alive header's timeout in seconds and returns it in
      // milliseconds, or a negative value when none is given.
      final long keepAlive = super.getKeepAliveDuration(response, context);
      // A negative value would mean keeping the connection indefinitely, so the cap is used
      // instead.
      if (keepAlive < 0) {
        return maxKeepAlive;
      } else {
        // Example: Keep-Alive timeout=30 gives 30000 ms, kept as is; timeout=900 gives 900000 ms,
        // cut to 600000.
        return Math.min(keepAlive, maxKeepAlive);
      }
    }
  }

  /**
   * Follows redirects for more methods than the default strategy and re-targets the original
   * request instead of building a fresh GET.
   */
  static final class RedirectStrategy extends DefaultRedirectStrategy {

    /**
     * Matched case-insensitively; methods outside this list, such as PATCH or OPTIONS, are not
     * redirected.
     */
    private static final String[] redirectableMethods = {"GET", "POST", "PUT", "DELETE", "HEAD"};

    private RedirectStrategy() {}

    @Override protected final boolean isRedirectable(final String method) {
      for (String redirectableMethod : redirectableMethods) {
        if (redirectableMethod.equalsIgnoreCase(method)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public final HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
      // Resolves the Location header against the request; a missing or invalid location raises
      // ProtocolException.
      final URI uri = getLocationURI(request, response, context);
      log.debug("Redirect to {} with request: {}", uri, request.getRequestLine());
      // Copying keeps the original method, headers and body; the length and transfer-encoding
      // headers are dropped so the client sets them afresh for the new request instead of
      // rejecting it as already having them.
      return RequestBuilder.copy(request).setUri(uri)
                           .removeHeaders(HTTP.CONTENT_LEN)
                           .removeHeaders(HTTP.TRANSFER_ENCODING)
                           .build();
    }
  }
}
