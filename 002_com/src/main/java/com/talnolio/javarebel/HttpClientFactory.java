/*
 * Builds a preconfigured Apache HttpClient builder whose timeouts, TLS setup, proxy routing and
 * proxy authentication come from a connection factory and configuration properties. Each
 * createClient call makes one credentials map and one preferences-backed credential store. It
 * hands the map to both the credentials provider and the proxy challenge handler, so those two
 * share that state. The caller gets the builder back, not a built client, and can add settings
 * before building.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class HttpClientFactory
{
  static final Logger LOG = LoggerFactory.getLogger(HttpClientFactory.class);

  /**
   * Order of preference for authentication schemes, applied to both target and proxy challenges.
   * Every name here is also registered in AUTH_REGISTRY below.
   */
  private static final List<String> AUTH_SCHEMES = Collections.unmodifiableList(Arrays.asList("Negotiate", "Kerberos", "NTLM", "Bearer", "Digest", "Basic"));

  /**
   * Maps each scheme name to its factory; this one static registry is given to every builder
   * created here.
   */
  private static com.talnolio.jrebel.bundled.org.apache.hc.core5.http.config.Registry<com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthSchemeFactory> AUTH_REGISTRY = com.talnolio.jrebel.bundled.org.apache.hc.core5.http.config.RegistryBuilder.<com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthSchemeFactory>create()
      .register("Basic", com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.auth.BasicSchemeFactory.INSTANCE)
      .register("Digest", com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.auth.DigestSchemeFactory.INSTANCE)
      .register("Bearer", com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.auth.BearerSchemeFactory.INSTANCE)
      .register("NTLM", com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.auth.NTLMSchemeFactory.INSTANCE)
      .register("Negotiate", com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.auth.SPNegoSchemeFactory.DEFAULT)
      .register("Kerberos", com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.auth.KerberosSchemeFactory.DEFAULT)
      .build();

  public static com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.HttpClientBuilder createClient(int timeoutMillis, UriConnectionFactory connectionFactory)
  {
    // Delegates with certificate validation not forced, so the configuration property decides
    // which trust setup is used.
    return createClient(timeoutMillis, connectionFactory, false);
  }

  public static com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.HttpClientBuilder createClient(int timeoutMillis, UriConnectionFactory connectionFactory, boolean forceHttpsCertValidation)
  {
    // Checked only when JVM assertions are enabled.
    assert connectionFactory != null;

    // A concurrent map, since the provider and the challenge handler both receive it and may be
    // used from several request threads.
    Map<com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost, PasswordAuthentication> credentials = new ConcurrentHashMap<com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost, PasswordAuthentication>();

    PreferencesCredentialStore credentialStore = new PreferencesCredentialStore();
    AuthenticationHandler authHandler = resolveAuthHandler(connectionFactory, credentialStore);

    // Reads rebel.http.timeout, with the caller's value as the default. The one Timeout then
    // serves as socket read timeout, connect timeout, connection time to live and response
    // timeout.
    com.talnolio.jrebel.bundled.org.apache.hc.core5.util.Timeout timeout = com.talnolio.jrebel.bundled.org.apache.hc.core5.util.Timeout.ofMilliseconds(ConfigProperties.getInt("rebel.http.timeout", timeoutMillis));

    // The pooling connection manager takes the TLS socket factory from createSocketFactory and the
    // shared timeout for reads and connections.
    com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager connectionManager = new HttpsConnectionFactory()
        .setSSLSocketFactory(createSocketFactory(forceHttpsCertValidation))
        .setDefaultSocketConfig(com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.SocketConfig.custom()
          .setSoTimeout(timeout)
          .build())
        .setDefaultConnectionConfig(com.talnolio.jrebel.bundled.org.apache.hc.client5.http.config.ConnectionConfig.custom()
          .setConnectTimeout(timeout)
          .setTimeToLive((com.talnolio.jrebel.bundled.org.apache.hc.core5.util.TimeValue) timeout)
          .build())
        .build();

    // The connection factory goes to the route planner and the credentials provider. The same
    // credentials map goes to both the provider and the proxy authentication strategy.
    return com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.HttpClientBuilder.create()
        .setConnectionManager(connectionManager)
        .setDefaultRequestConfig(com.talnolio.jrebel.bundled.org.apache.hc.client5.http.config.RequestConfig.custom()
            .setResponseTimeout(timeout)
            .setTargetPreferredAuthSchemes(AUTH_SCHEMES)
            .setProxyPreferredAuthSchemes(AUTH_SCHEMES)
            .build())
        .setRoutePlanner(createRoutePlanner(connectionFactory))
        .setDefaultAuthSchemeRegistry(AUTH_REGISTRY)
        .setDefaultCredentialsProvider(createCredentialsProvider(connectionFactory, credentialStore, credentials))
        .setProxyAuthenticationStrategy(createChallengeHandler(authHandler, credentials))
        .setUserAgent("Apache-HttpClient");
  }

  private static AuthenticationHandler resolveAuthHandler(UriConnectionFactory connectionFactory, PreferencesCredentialStore credentialStore)
  {
    // A factory that also implements AuthenticationHandler is combined with the credential store
    // in a ChainedContext. Otherwise the store alone is the handler.
    if (!(connectionFactory instanceof AuthenticationHandler)) {
      return credentialStore;
    }

    AuthenticationHandler handler = (AuthenticationHandler) connectionFactory;
    return new ChainedContext(credentialStore, handler);
  }

  private static com.talnolio.jrebel.bundled.org.apache.hc.client5.http.socket.LayeredConnectionSocketFactory createSocketFactory(boolean forceHttpsCertValidation)
  {
    // Default trust is used when validation is forced or when
    // rebel.disable_https_certificate_validation is not true. The else branch runs only with the
    // property set and validation not forced.
    boolean useDefaultTrust = forceHttpsCertValidation || !ConfigProperties.getBoolean("rebel.disable_https_certificate_validation", false);
    if (useDefaultTrust) {
      LOG.debug("using default TrustStrategy, forceHttpsCertValidation="+forceHttpsCertValidation);
      return com.talnolio.jrebel.bundled.org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder.create()
          .setSslContext(com.talnolio.jrebel.bundled.org.apache.hc.core5.ssl.SSLContexts.createDefault())
          .build();
    }
    else {
      com.talnolio.jrebel.bundled.org.apache.hc.core5.ssl.TrustStrategy trustStrategy = new com.talnolio.jrebel.bundled.org.apache.hc.client5.http.ssl.TrustAllStrategy();
      // If either checked exception occurs, it is logged at warn level and the method returns
      // null, which is what setSSLSocketFactory then receives.
      try {
        return com.talnolio.jrebel.bundled.org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder.create()
            .setSslContext(com.talnolio.jrebel.bundled.org.apache.hc.core5.ssl.SSLContexts.custom().loadTrustMaterial(loadKeyStore(), trustStrategy).build())
            .setHostnameVerifier(AllowAllHostnameVerifier.INSTANCE)
            .build();
      }
      catch (IOException e) {
        LOG.warn("SocketFactory creation failed", e);
      }
      catch (GeneralSecurityException e) {
        LOG.warn("SocketFactory creation failed", e);
      }
      return null;
    }
  }

  private static KeyStore loadKeyStore() throws GeneralSecurityException, IOException
  {
    // initialize empty keystore
    KeyStore keyStore = KeyStore.getInstance("jks");
    // A KeyStore must be loaded before any use; a null stream yields an empty store of the jks
    // type.
    keyStore.load(null, null);
    return keyStore;
  }

  private static com.talnolio.jrebel.bundled.org.apache.hc.client5.http.routing.HttpRoutePlanner createRoutePlanner(UriConnectionFactory connectionFactory)
  {
    // Uses the default scheme port resolver together with the connection factory.
    return new ProxyRoutePlanner2(com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.DefaultSchemePortResolver.INSTANCE, connectionFactory);
  }

  private static com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.CredentialsProvider createCredentialsProvider(UriConnectionFactory connectionFactory, PreferencesCredentialStore credentialStore, Map<com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost, PasswordAuthentication> credentials)
  {
    return new ProxyCredentialsProvider2(connectionFactory, credentials, credentialStore);
  }

  private static com.talnolio.jrebel.bundled.org.apache.hc.client5.http.AuthenticationStrategy createChallengeHandler(AuthenticationHandler authHandler, Map<com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost, PasswordAuthentication> credentials)
  {
    return new AuthChallengeWrapper(credentials, authHandler);
  }
}
