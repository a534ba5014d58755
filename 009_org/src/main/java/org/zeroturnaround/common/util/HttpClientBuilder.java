/*
 * Wraps the Apache HttpClient builder to make clients that send a product/version user agent and
 * default to one-minute connect and socket timeouts. withProxySettings and withTimeout change the
 * request config and the Apache builder held by this instance, then return this. They must
 * therefore come before build or buildSecure, which take a snapshot of the request config at call
 * time. build uses the library's default SSL socket factory, while buildSecure limits TLS to
 * versions 1.2, 1.1 and 1. Proxy users get NTLM credentials built from the login name, USERDOMAIN
 * and the host name.
 */
package org.zeroturnaround.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;

public final class HttpClientBuilder {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientBuilder.class);

  private final org.apache.http.impl.client.HttpClientBuilder builder;

  private final RequestConfig.Builder requestConfigBuilder;

  public HttpClientBuilder() {
    this.requestConfigBuilder = RequestConfig.custom();
    this.builder = org.apache.http.impl.client.HttpClientBuilder.create()
      .setUserAgent(getUserAgent());
    // One minute is 60000 ms; a later withTimeout call replaces it.
    withTimeout(TimeUnit.MINUTES.toMillis(1L));
  }

  /**
   * Shared by all instances: it is built on the first constructor call and reused after that.
   */
  private static String userAgent;

  private String getUserAgent() {
    if (userAgent == null) {
      userAgent = makeUserAgentName();
    }
    return userAgent;
  }

  private String makeUserAgentName() {
    JRebelClientSettings setting = JRebelClientAdapter.getInstance().getClientSettings();
    String productName = getProductName(setting.getProduct());
    String pluginVersion = StringUtils.defaultString(setting.getIdePluginVersion(), "unknown");
    // For example, IntelliJ with no plugin version gives JRebel-for-IntelliJ/unknown.
    return String.format("%s/%s", productName, pluginVersion);
  }

  private static String getProductName(Product product) {
    switch (product) {
      case ECLIPSE:
        return "JRebel-for-Eclipse";
      case INTELLIJ:
        return "JRebel-for-IntelliJ";
      case NETBEANS:
        return "JRebel-for-NetBeans";
      case JDEVELOPER:
        return "JRebel-for-JDeveloper";
    }
    // Any product not listed above gets the standalone name.
    return "JRebel-for-Standalone";
  }

  public HttpClientBuilder withProxySettings(@Nullable ProxySettings proxySettings) {
    if (proxySettings == null) {
      log.trace("proxySettings are null");
      return this;
    }
    try {
      log.trace("Setting up proxy with {}", proxySettings);
      HttpHost proxy = new HttpHost(proxySettings.proxyHost, proxySettings.proxyPort);
      requestConfigBuilder.setProxy(proxy);
      // Credentials are set only when a proxy user is given, and they are scoped to the proxy's
      // host and port alone.
      if (proxySettings.proxyUser != null) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(
          new AuthScope(proxySettings.proxyHost, proxySettings.proxyPort),
          makeProxyCredentials(proxySettings.proxyUser, proxySettings.proxyPassword));
        builder.setDefaultCredentialsProvider(credentialsProvider);
      }
    } catch (Exception t) {
      log.warn("Got exception when setting up proxy", t);
    }
    return this;
  }

  /**
   * Tries COMPUTERNAME, then HOSTNAME, then the local host name, and returns a fixed placeholder
   * if the lookup fails.
   */
  private static String findComputerName() {
    Map<String, String> env = System.getenv();
    if (env.containsKey("COMPUTERNAME")) {
      return env.get("COMPUTERNAME");
    }
    if (env.containsKey("HOSTNAME")) {
      return env.get("HOSTNAME");
    }

    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException ex) {
      return "<Unknown computer>";
    }
  }

  /**
   * Builds NTLM proxy credentials. If USERDOMAIN is not set, a DOMAIN\\user name is split
   * into domain and user parts.
   */
  @SuppressWarnings("deprecation")
  public static Credentials makeProxyCredentials(String name, String password) {
    String scheme = System.getProperty("http.auth.preference");
    // The auth preference property is only logged and does not change the kind of credentials
    // built.
    log.info("MakeProxyCredentials for scheme:" + (StringUtils.isBlank(scheme) ? "DEFAULT" : scheme));
    String domainName = System.getenv("USERDOMAIN");
    String workstationName = findComputerName();

    // A null name becomes the placeholder <NONE> and is sent as the user name.
    String username = nullSafeName(name);
    if (domainName == null && username.contains("\\")) {
      int delimPos = username.indexOf('\\');
      domainName = username.substring(0, delimPos);
      username = username.substring(delimPos + 1);
    }

    Credentials result = new NTCredentials(username, password,
      workstationName == null ? "" : workstationName,
      domainName == null ? "" : domainName);
    // Only whether a password is present is logged, never the password itself.
    log.info("Generated NTLM proxy credentials : name={}, pass={}, domain={}, workstation={}",
      username, StringUtils.isNotEmpty(password), nullSafeName(domainName), nullSafeName(workstationName));
    return result;
  }

  private static String nullSafeName(String name) {
    return name == null ? "<NONE>" : name;
  }

  public HttpClientBuilder withTimeout(int timeout) {
    requestConfigBuilder
      .setConnectTimeout(timeout)
      .setSocketTimeout(timeout);
    return this;
  }

  public HttpClientBuilder withTimeout(long timeout) {
    return withTimeout((int) timeout);
  }

  public CloseableHttpClient build() {
    // Reuses this builder's state, so calling build again gives a client with the same settings
    // plus any changes made in between.
    return builder
      .setDefaultRequestConfig(requestConfigBuilder.build())
      .setSSLSocketFactory(SSLConnectionSocketFactory.getSocketFactory())
      .build();
  }

  public CloseableHttpClient buildSecure() {
    return builder
      .setDefaultRequestConfig(requestConfigBuilder.build())
      .setSSLSocketFactory(createSslSocketFactory())
      .build();
  }

  private static LayeredConnectionSocketFactory createSslSocketFactory() {
    try {
      X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
      // Restricts handshakes to these protocol versions; the null cipher suite list leaves suite
      // choice to the socket's defaults.
      String[] supportedProtocols = new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" };
      return new SSLConnectionSocketFactory(
          new TLSSocketConnectionFactory(),
          supportedProtocols,
          null,
          hostnameVerifier);
    } catch (Exception e) {
      log.warn("SocketFactory creation failed", e);
    }
    // Reached only after a logged failure, in which case buildSecure passes null as the socket
    // factory.
    return null;
  }
}
