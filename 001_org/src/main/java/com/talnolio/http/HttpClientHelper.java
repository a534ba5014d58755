/*
 * Builds an Apache HttpClient builder that routes each request through the proxy a ProxyProvider
 * picks for the target and that answers proxy authentication challenges from stored credentials.
 * Credentials come first from a PreferencesAuthProvider and then from the provider itself. Each
 * credential handed out is cached by proxy host and port, so the authentication strategy can later
 * report it to the storage as succeeded, or report the host as failed. The cache map is shared
 * only by the credentials provider and the strategy created in the same defaultClient call.
 */
package com.talnolio.http;

import com.talnolio.http.proxy.PreferencesAuthProvider;
import com.talnolio.http.proxy.ProxyAuthStorage;

import java.net.PasswordAuthentication;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpClientHelper {


  private static final Logger log = LoggerFactory.getLogger(HttpClientHelper.class);

  /**
   * The timeout is in milliseconds and is used as both the connect and the socket timeout. Each
   * call makes its own cache and storage, so clients built from separate calls share no cached
   * credentials.
   */
  public static HttpClientBuilder defaultClient(int timeout, @Nonnull final ProxyProvider proxyProvider) {
    assert proxyProvider != null;
    final Map<HttpHost, PasswordAuthentication> cache = new ConcurrentHashMap<HttpHost, PasswordAuthentication>();
    final PreferencesAuthProvider authProvider = new PreferencesAuthProvider();
    final ProxyAuthStorage authStorage = createAuthStorage(proxyProvider, authProvider);

    return HttpClientBuilder
    .create()
    .setDefaultRequestConfig(
      RequestConfig.custom().
        setConnectTimeout(timeout)
        .setSocketTimeout(timeout)
        .build())
        .setSSLSocketFactory(createSslSocketFactory())
        .setRoutePlanner(getProxyRoutePlanner(proxyProvider))
        .setDefaultCredentialsProvider(proxyCredentialsProvider(proxyProvider, authProvider, cache))
        .setProxyAuthenticationStrategy(proxyAuthStrategy(authStorage, cache));


  }

  /**
   * When the provider also stores auth results, the returned storage forwards each success or
   * failure first to the preferences store and then to the provider; otherwise the preferences
   * store alone receives them.
   */
  private static ProxyAuthStorage createAuthStorage(ProxyProvider proxyProvider, final PreferencesAuthProvider authProvider) {

    if (!(proxyProvider instanceof ProxyAuthStorage))
      return authProvider;

    final ProxyAuthStorage ideAuth = (ProxyAuthStorage) proxyProvider;
    return
      new ProxyAuthStorage() {
        public void authSucceeded(HttpHost host, PasswordAuthentication auth) {
          authProvider.authSucceeded(host, auth);
          ideAuth.authSucceeded(host, auth);
        }

        public void authFailed(HttpHost host) {
          authProvider.authFailed(host);
          ideAuth.authFailed(host);
        }
      };
  }

  /**
   * On any exception the warning is logged and null is returned, and that null goes straight into
   * setSSLSocketFactory.
   */
  private static LayeredConnectionSocketFactory createSslSocketFactory() {
    try {
      return SSLConnectionSocketFactory.getSocketFactory();
    } catch (Exception e) {
      log.warn("SocketFactory creation failed", e);
    }
    return null;
  }


  private static HttpRoutePlanner getProxyRoutePlanner(final ProxyProvider proxyProvider) {
    return new DefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE) {
              @Override
              protected HttpHost determineProxy(HttpHost target, HttpRequest request, HttpContext context) {
                // The target is turned into a URI so the provider can choose by scheme and host; a
                // null from the provider means the route planner connects directly.
                URI uri = URI.create(target.toURI());
                return proxyProvider.getProxyFor(uri);
              }
            };
  }

  private static CredentialsProvider proxyCredentialsProvider(final ProxyProvider proxyProvider, final PreferencesAuthProvider authProvider, final Map<HttpHost,PasswordAuthentication> cache) {
    return new CredentialsProvider() {

      public void setCredentials(AuthScope authscope, Credentials credentials) {
        // empty
      }

      public Credentials getCredentials(AuthScope authscope) {
                    log.debug("ProxyProvider {} for authScope {}", proxyProvider, authscope);

                    // The key is built from host and port only, with the default scheme. HttpHost
                    // equality includes the scheme, so the strategy must build its keys the same
                    // way for saveAuth to find this entry.
                    final HttpHost host = new HttpHost(authscope.getHost(), authscope.getPort());
                    PasswordAuthentication auth = getAuth(host);
                    if (auth == null) {
                      return null;
                    }

                    // The credentials are cached before the scheme check, so saveAuth finds them
                    // after a successful challenge even when NTLM conversion returned null.
                    cache.put(host, auth);

                    // Only whether a password is present is logged, never the password itself.
                    log.debug("CredentialsProvider with PasswordAuthentication: {}:{}",  auth.getUserName(), auth.getPassword().length > 0);
                    if ("NTLM".equals(authscope.getScheme())) {
                      return toNtlmCredentials(auth);
                    }

                    return new UsernamePasswordCredentials(auth.getUserName(), new String(auth.getPassword()));
                  }

                private Credentials toNtlmCredentials ( final java.net.PasswordAuthentication auth) {
                  if (auth.getUserName() == null || auth.getPassword() == null) {
                    log.error("ntlm auth error", new IllegalArgumentException("username or password is null"));
                    return null;
                  }

                  final String user = auth.getUserName();
                  final String password = new String(auth.getPassword());
                  // A user written as DOMAIN\name becomes user name in domain DOMAIN with no
                  // workstation. Without a backslash, user and password are joined as
                  // user:password, which the single-argument NTCredentials constructor splits at
                  // the colon.
                  int sdx = user.indexOf('\\');
                  if (sdx != -1) {
                    String domain = user.substring(0, sdx);
                    String userWithoutDomain = user.substring(sdx + 1);
                    return new NTCredentials(userWithoutDomain, password, null, domain);
                  } else {
                    return new NTCredentials (auth.getUserName() + ":" + password);
                  }
                }


                // Stored preferences win, and the provider is asked only when none are stored for
                // this host.
                private PasswordAuthentication getAuth(HttpHost host) {
                  final PasswordAuthentication auth = authProvider.getAuthenticationFor(host);
                  if (auth != null) {
                    return auth;
                  }
                  return proxyProvider.getAuthenticationFor(host);
                }

                public void clear() {
                }

              };

  }


  private static AuthenticationStrategy proxyAuthStrategy(final ProxyAuthStorage authProvider, final Map<HttpHost, PasswordAuthentication> cache) {
    return new ProxyAuthenticationStrategy() {

        @Override
        public void authSucceeded(HttpHost host, AuthScheme authScheme, HttpContext context) {
          log.debug("Proxy auth succeeded: {}, scheme: {}", host, authScheme);
          // super is called to keep the library's own auth handling, and then the credentials that
          // getCredentials cached for this proxy are recorded.
          super.authSucceeded(host, authScheme, context);
          saveAuth(cachedHost(host));
        }

        @Override
        public void authFailed(HttpHost host, AuthScheme authScheme, HttpContext context) {
          log.debug("Proxy auth failed: {}, scheme: {}", host, authScheme);
          super.authFailed(host, authScheme, context);
          clearAuth(cachedHost(host));
        }

        private void saveAuth(HttpHost host) {
          PasswordAuthentication auth = cache.get(host);
          // This relies on getCredentials having cached an entry for the same host and port before
          // the challenge succeeded.
          assert auth != null;
          authProvider.authSucceeded(host, auth);
        }

        private void clearAuth(HttpHost host) {
          authProvider.authFailed(host);
        }

        // The scheme the client attached is dropped, so the key equals the one getCredentials
        // used.
        private HttpHost cachedHost(HttpHost host) {
          return new HttpHost (host.getHostName(), host.getPort());
        }

      };
  }

}
