/*
 * Configures and hands out one Apache DefaultHttpClient with an optional proxy, proxy credentials
 * and timeout. The client is created in the constructor. Proxy settings are written into it at
 * once, while the timeout is only stored and applied in build. build returns the same client
 * instance every time, so builder calls made after build still change that client.
 */
package org.zeroturnaround.common.util;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.jrebel.client.hostenv.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class HttpClientBuilder {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientBuilder.class);

  private final DefaultHttpClient client;

  /**
   * Null means no timeout was requested, so build leaves the client's own defaults.
   */
  private Integer timeout = null;

  public HttpClientBuilder() {
    this.client = new DefaultHttpClient();
  }

  public HttpClientBuilder withProxySettings(@Nullable ProxySettings proxySettings) {
    // Null settings leave the client without a proxy.
    if (proxySettings == null) {
      log.trace("proxySettings are null");
      return this;
    }
    try {
      log.trace("Setting up proxy with {}", proxySettings);
      HttpHost proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort());
      client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
      // Credentials are added only when a user is set, and only for the proxy's own host and port.
      if (proxySettings.getUser() != null) {
        client.getCredentialsProvider().setCredentials(
            new AuthScope(proxySettings.getHost(), proxySettings.getPort()),
            makeProxyCredentials(proxySettings.getUser(), proxySettings.getPass()));
      }
    } catch (Throwable t) {
      log.warn("Got exception when setting up proxy", t);
    }
    return this;
  }

  /**
   * http.auth could be set via System properties
   */
  public static Credentials makeProxyCredentials(String name, String password) {

    // When the system property is "NTLM" (any case), NT credentials are built with the workstation
    // and domain taken from COMPUTERNAME and USERDOMAIN, using "" when either is unset. Any other
    // value, or no value, gives plain user and password credentials.
    final String scheme = System.getProperty("http.auth.preference");
    log.info("MakeProxyCredentials for scheme:" + (StringUtils.isBlank(scheme) ? "DEFAULT" : scheme));

    Credentials result = null;
    if ("NTLM".equalsIgnoreCase(scheme)) {
      final String domainName = System.getenv("USERDOMAIN");
      final String workstationName = System.getenv("COMPUTERNAME");
      result = new NTCredentials(name, password,
          workstationName == null ? "" : workstationName,
          domainName == null ? "" : domainName);
      // The password itself is never logged, only "****" or <NONE>.
      log.info(String.format("Generated NTLM proxy credentials : name=%s, pass=%s, domain=%s, workstation=%s",
          (name == null ? "<NONE>" : name), (password == null ? "<NONE>" : "****"),
          (domainName == null ? "<NONE>" : domainName), (workstationName == null ? "<NULL>" : workstationName)));
    } else {
      result = new UsernamePasswordCredentials(name, password);
      log.info(String.format("Generated proxy credentials : name=%s, pass=%s",
          (name == null ? "<NONE>" : name), (password == null ? "<NONE>" : "****")));
    }
    return result;
  }

  public HttpClientBuilder withTimeout(@NotNull Integer timeout) {
    // Only stored here; nothing reaches the client until build.
    this.timeout = timeout;
    return this;
  }

  public HttpClient build() {
    if (timeout != null) {
      HttpParams params = client.getParams();
      // The same millisecond value is used for both the connect timeout and the socket read
      // timeout, so 5000 means five seconds for each.
      HttpConnectionParams.setConnectionTimeout(params, timeout);
      HttpConnectionParams.setSoTimeout(params, timeout);
    }
    return client;
  }

}
