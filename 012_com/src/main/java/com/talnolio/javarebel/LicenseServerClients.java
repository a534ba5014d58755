/*
 * Builds the HTTP client that talks to the license server and holds the helper types it is
 * configured with. createClient configures an Apache DefaultHttpClient with ten-second connect and
 * read timeouts. It routes requests through a proxy selector and a credentials provider derived
 * from the chosen ProxyProvider. The client follows redirects for the listed methods, caps
 * keep-alive at ten minutes and registers an https scheme on port 443. proxyUrlFor is shared with
 * ProxyCredentialsProvider, which needs a URL to query the provider for an authentication scope.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.zeroturnaround.http.JVMProxyProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.apache.Java14DefaultHttpClient;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class LicenseServerClients
{
  /**
   * Package-visible so ProxyProviderSelector logs through the same Licensing-LS logger.
   */
  static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  public static CloseableHttpClient createClient(ProxyProvider proxy, boolean useNative)
  {
    try
    {
      logger.debug("creating new http: proxy: {}, native: {}", new Object[] { proxy, Boolean.valueOf(useNative) });

      DefaultHttpClient httpClient = new Java14DefaultHttpClient();

      HttpParams httpParams = httpClient.getParams();
      // Ten seconds is 10000 ms, which fits easily in the int the params below require.
      long tenSeconds = TimeUnit.SECONDS.toMillis(10L);
      httpParams.setIntParameter("http.connection.timeout", (int)tenSeconds);
      httpParams.setIntParameter("http.socket.timeout", (int)tenSeconds);

      ClientConnectionManager cm = httpClient.getConnectionManager();
      // A null result, meaning no explicit proxy and native lookup requested, makes the helpers
      // below use the default ProxySelector and an empty BasicCredentialsProvider.
      ProxyProvider proxyProvider = selectProxyProvider(proxy, useNative);
      httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(cm.getSchemeRegistry(), proxySelectorFor(proxyProvider)));
      httpClient.setCredentialsProvider(credentialsProviderFor(proxyProvider));

      httpClient.setRedirectStrategy(new AllMethodsRedirectStrategy());
      httpClient.setKeepAliveStrategy(new MaxKeepAliveStrategy(10L));

      Scheme httpsScheme = createHttpsScheme();
      // Registering under the name https replaces any earlier https entry in the client's scheme
      // registry.
      cm.getSchemeRegistry().register(httpsScheme);

      // Any setup failure, including one from the https socket factory, is logged at trace and
      // rethrown as IllegalStateException.
      return httpClient; } catch (Exception e) {
      logger.trace("Unexpected error", e);
      throw new IllegalStateException("Error creating licenseServer client", e);
    }
  }

  private static Scheme createHttpsScheme()
    throws Exception
  {
    SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
    return new Scheme("https", 443, factory);
  }

  // An explicit provider wins; otherwise the JVM proxy settings are used unless native proxy lookup is requested.
  private static ProxyProvider selectProxyProvider(ProxyProvider proxy, boolean useNative)
  {
    if (proxy != null) {
      return proxy;
    }
    if (!useNative) {
      return new JVMProxyProvider();
    }

    return null;
  }

  private static ProxySelector proxySelectorFor(ProxyProvider proxy)
  {
    if (proxy == null) {
      return ProxySelector.getDefault();
    }

    return new ProxyProviderSelector(proxy);
  }

  private static CredentialsProvider credentialsProviderFor(ProxyProvider proxy) {
    if (proxy == null) {
      return new BasicCredentialsProvider();
    }

    return new ProxyCredentialsProvider(proxy);
  }

  static URL proxyUrlFor(AuthScope scope)
  {
    try {
      String urlString = String.format("http://%s:%d", new Object[] { scope.getHost(), Integer.valueOf(scope.getPort()) });
      URL url = new URL(urlString);
      return url;
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Extends redirect following beyond GET and HEAD to POST, PUT and DELETE, matching method names
   * case-insensitively.
   */
  static final class AllMethodsRedirectStrategy extends DefaultRedirectStrategy
  {
    private static final String[] REDIRECTABLE_METHODS = { "GET", "POST", "PUT", "DELETE", "HEAD" };

    private AllMethodsRedirectStrategy()
    {
    }

    protected boolean isRedirectable(String method)
    {
      for (String m : REDIRECTABLE_METHODS) {
        if (m.equalsIgnoreCase(method)) {
          return true;
        }
      }
      return false;
    }

    // Keeps the original request method and entity when following the redirect.
    public HttpUriRequest getRedirect(HttpRequest request, HttpResponse response, HttpContext context)
      throws ProtocolException
    {
      // getLocationURI resolves the Location header against the request, and throws
      // ProtocolException when the header is missing or invalid.
      URI uri = getLocationURI(request, response, context);
      return RequestBuilder.copy(request).setUri(uri).build();
    }
  }

  /**
   * Bounds connection reuse: the server's keep-alive timeout is honoured, but only up to ten
   * minutes.
   */
  static final class MaxKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy
  {
    private final long maxKeepAlive = TimeUnit.MINUTES.toMillis(10L);

    // The argument is not used; the limit is always ten minutes.
    MaxKeepAliveStrategy(long duration)
    {
    }

    public long getKeepAliveDuration(HttpResponse response, HttpContext context)
    {
      // The parent reads the timeout from the Keep-Alive header and returns a negative value when
      // there is none. For example, timeout=30 gives 30000 ms, which is kept, while timeout=900
      // gives 900000 ms, which is capped to 600000.
      long jdk = super.getKeepAliveDuration(response, context);
      if (jdk < 0L) {
        return this.maxKeepAlive;
      }
      return Math.min(jdk, this.maxKeepAlive);
    }
  }

  /**
   * Only static members, so the class is never instantiated.
   */
  private LicenseServerClients()
  {
  }
}
