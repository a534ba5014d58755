/*
 * Answers HttpClient's credential requests from the ProxyProvider. The auth scope is turned back
 * into an http URL and the provider's settings for that URL are fetched. When those settings
 * require authentication, NTCredentials are built from the proxy user and password, this machine's
 * name and the USERDOMAIN variable; otherwise the lookup falls to credentials stored on the base
 * class.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;

final class ProviderCredentialsProvider extends BasicCredentialsProvider {
  
  private ProxyProvider proxyProvider;
  
  ProviderCredentialsProvider(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
  }
  
  @Override
  public Credentials getCredentials(AuthScope authScope) {
    URL url = HttpClientFactory.authScopeToUrl(authScope);
    ProxySettings settings = proxyProvider.getProxyFor(url);
    HttpClientFactory.LOG.debug("CredentialsProvider with ProxySettings: {}", settings);
    
    if (settings != null && settings.needsAuthentication()) {
        // NTLM credentials: the computer name is the workstation, USERDOMAIN the domain
        String domain = System.getenv("USERDOMAIN");
        String workstation = HttpClientFactory.getComputerName();

        // An empty or missing workstation or domain becomes an empty string rather than null.
        return new NTCredentials(settings.proxyUser, settings.proxyPassword,
                StringUtils.defaultIfEmpty(workstation, ""), StringUtils.defaultIfEmpty(domain, ""));
    }
    return super.getCredentials(authScope);
  }

}
