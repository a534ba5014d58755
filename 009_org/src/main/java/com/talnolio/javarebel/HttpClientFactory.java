/*
 * Builds the Apache HttpClient instances used for license server traffic. Each client gets a
 * User-Agent interceptor, 10 second connect and socket timeouts, the default TLS socket factory,
 * and a route planner and credentials provider backed by the optional ProxyProvider. It also gets
 * a redirect strategy that follows POST, PUT and DELETE, and a ten-minute keep-alive cap. The
 * package-private helpers toUrl, authScopeToUrl, getComputerName and the shared LOG are used by
 * ProviderProxySelector and ProviderCredentialsProvider, which the client calls whenever it picks
 * a route or needs proxy credentials. Nothing is cached between createClient calls.
 */
package com.talnolio.javarebel;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.conn.SchemePortResolver;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Static-only holder; the private constructor means it is never instantiated.
 */
public abstract class HttpClientFactory {
  
  /**
   * Package-visible so ProviderProxySelector and ProviderCredentialsProvider log proxy and
   * credential decisions to the same licensing category.
   */
  static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

  private HttpClientFactory() {}

  /**
   * Creates an HTTP client with 10 second connect and socket timeouts, routed through the given proxy provider
   * (or the default proxy selector when none is given).
   */
  public static CloseableHttpClient createClient(@Nullable ProxyProvider proxyProvider) {
    LOG.debug("creating new http: proxy: {}", proxyProvider);
    
    // 10 seconds converts to 10000 ms, and RequestConfig takes int milliseconds, hence the cast.
    int timeout = (int) TimeUnit.SECONDS.toMillis(10);     
    // addInterceptorFirst places the User-Agent interceptor at the head of the request interceptor
    // chain, so the header is already set before the built-in interceptors run.
    HttpClientBuilder builder = HttpClientBuilder.create()
            .addInterceptorFirst(createInterceptor())
            .setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(timeout)
                    .setSocketTimeout(timeout)
                    .build())
            .setSSLSocketFactory(createSocketFactory());
        
    // Proxy support: use JRebels proxySelector/ProxyProvider to override system proxy selection
    SchemePortResolver schemePortResolver = DefaultSchemePortResolver.INSTANCE;
    // With no provider this is the JVM-wide default selector; otherwise each request URI is
    // resolved through the provider by ProviderProxySelector.
    ProxySelector proxySelector = createProxySelector(proxyProvider);
    // SystemDefaultRoutePlanner asks the selector for every request and routes through the proxy
    // it returns, or connects directly for NO_PROXY.
    builder.setRoutePlanner(new SystemDefaultRoutePlanner(schemePortResolver, proxySelector));

    // proxy credentials
    CredentialsProvider credsProvider = createCredentialsProvider(proxyProvider);
    // Supplies the proxy user and password when a proxy answers with an authentication challenge.
    builder.setDefaultCredentialsProvider(credsProvider);

    // also follow redirects for POST, PUT and DELETE requests
    builder.setRedirectStrategy(new LimitedRedirectStrategy());
    
    // limit keepAlive to 10min in weird cases when license server avoids closing connection
    builder.setKeepAliveStrategy(new CappedKeepAliveStrategy(10));
    
    // Each call builds a separate client with its own connection pool; the caller owns it and has
    // to close it.
    CloseableHttpClient client = builder.build();
    return client;
  }
  
  private static HttpRequestInterceptor createInterceptor() {
    return new UserAgentInterceptor();
  }
  
  private static LayeredConnectionSocketFactory  createSocketFactory() {
    // default certificate chain and host name verification
    return SSLConnectionSocketFactory.getSocketFactory();
  }
  
  private static KeyStore createKeyStore() {
      KeyStore store = null;
      try {
          store = KeyStore.getInstance("jks");
          store.load(null, null);
      } catch (Exception e) {
        LOG.warn("Keystore creation failed", e);
      }
      return store;
  }
  
  /**
   * A null provider falls back to ProxySelector.getDefault(), which follows the JVM proxy system
   * properties.
   */
  private static ProxySelector createProxySelector(ProxyProvider proxyProvider) {
	  if (proxyProvider == null) {
	      LOG.debug("ProxySelector with ProxyProvider null");
	      return ProxySelector.getDefault();
	  }
	  return new ProviderProxySelector(proxyProvider); 
  }

  /**
   * Passing an explicit handler skips the protocol handler lookup, so any URI scheme still parses.
   * The handler refuses openConnection, so the URL serves only as a value for
   * ProxyProvider.getProxyFor.
   */
  static URL toUrl(URI uri) throws MalformedURLException {
    return new URL(null, uri.toString(), new UnsupportedUrlStreamHandler());
  }
  
  /**
   * Without a provider, an empty BasicCredentialsProvider answers proxy challenges with no
   * credentials.
   */
  private static CredentialsProvider createCredentialsProvider(ProxyProvider proxyProvider) {
      if (proxyProvider == null) {
	      LOG.debug("CredentialsProvider with ProxyProvider: null");
          return new BasicCredentialsProvider();
      }
      return new ProviderCredentialsProvider(proxyProvider);
  }

  /**
   * Prefers COMPUTERNAME (set on Windows), then HOSTNAME, then a lookup of the local host name. An
   * unresolvable host yields the placeholder instead of an exception, so building NTLM credentials
   * does not abort.
   */
  static String getComputerName() {
    Map<String, String> env = System.getenv();
    if (env.containsKey("COMPUTERNAME"))
      return env.get("COMPUTERNAME");
    else if (env.containsKey("HOSTNAME"))
      return env.get("HOSTNAME");
    else {
      try {
        return InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
        return "<Unknown computer>";
      }
    }
  }
  
  static URL authScopeToUrl(AuthScope authScope){
      try {
          return new URL(String.format("http://%s:%d", authScope.getHost(), authScope.getPort()));
      } catch (MalformedURLException e) {
          throw new IllegalStateException(e);
      }
  }

  /**
   * Exists only so toUrl can skip protocol lookup; any attempt to open a connection through it
   * throws.
   */
  static final class UnsupportedUrlStreamHandler extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Takes the server's Keep-Alive timeout but never exceeds ten minutes, and a negative duration
   * (no timeout given) is replaced by the cap. For example, timeout=900 seconds gives 900000 ms,
   * cut to 600000 ms, while timeout=30 gives 30000 ms.
   */
  static final class CappedKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {

    /**
     * Ten minutes is 600000 ms.
     */
    private final long maxKeepAlive = TimeUnit.MINUTES.toMillis(10);
    
    CappedKeepAliveStrategy(long maxKeepMinutes){
    }
    
    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
       long duration = super.getKeepAliveDuration(response, context);
       if (duration < 0) {
         return maxKeepAlive;
       } else {
         return Math.min(duration, maxKeepAlive);
       }
    }
    
  }

  /**
   * Follows redirects for POST, PUT and DELETE as well as GET and HEAD, and rebuilds each
   * redirected request from the original instead of switching it to GET.
   */
  static final class LimitedRedirectStrategy extends DefaultRedirectStrategy {

    private static final String[] redirectableMethods = {
        HttpGet.METHOD_NAME, HttpPost.METHOD_NAME, HttpPut.METHOD_NAME, HttpDelete.METHOD_NAME, HttpHead.METHOD_NAME
    };

    @Override
    protected boolean isRedirectable(final String method) {
        // The match ignores case, so "post" is redirectable like "POST". Any other method, such as
        // PATCH or OPTIONS, is not followed.
        for (String m : redirectableMethods) {
            if (m.equalsIgnoreCase(method)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public HttpUriRequest getRedirect(final HttpRequest request, final HttpResponse response, final HttpContext context)
        throws ProtocolException {
      // Resolves the Location header of the response into an absolute URI, relative to the
      // original request.
      URI uri = getLocationURI(request, response, context);

      LOG.debug("Redirect to {} with request: {}", uri, request.getRequestLine());
      // RequestBuilder.copy keeps the method, headers and entity, so a POST is re-sent as a POST
      // with the same body. Content-Length and Transfer-Encoding are removed because the protocol
      // layer sets them from the entity and rejects a request that already carries them.
      RequestBuilder b = RequestBuilder.copy(request).setUri(uri).removeHeaders("Content-Length").removeHeaders("Transfer-Encoding");
      return b.build();
    }

  }

}
