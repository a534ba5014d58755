/*
 * Adapts a ProxyProvider to java.net.ProxySelector for HttpClient's route planner. select converts
 * the URI through HttpClientFactory.toUrl and asks the provider for settings. It returns a single
 * HTTP proxy at the configured host and port, or NO_PROXY when there are no settings. Connection
 * failures are only logged, and no proxy is marked bad or retried.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;

final class ProviderProxySelector extends ProxySelector {
  
  private ProxyProvider proxyProvider;
  
  ProviderProxySelector(ProxyProvider proxyProvider) {
    this.proxyProvider = proxyProvider;
  }

  @Override
  public List<Proxy> select(URI uri) {
    try {
      ProxySettings proxySettings = proxyProvider.getProxyFor(HttpClientFactory.toUrl(uri));
      HttpClientFactory.LOG.debug("ProxySelector with ProxySettings: {}", proxySettings);
      // A settings host h and port 8080 give one Proxy of type HTTP at h:8080; select never
      // returns a SOCKS proxy.
      Proxy proxy = (proxySettings == null) ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.proxyHost, proxySettings.proxyPort));
      return Collections.singletonList(proxy);
    }
    catch (IOException e) {
      // An IOException from the URL conversion or the provider surfaces as IllegalStateException
      // and fails the request.
      throw new IllegalStateException(e);
    }
  }
  
  private Proxy resolveProxy(URI uri) throws IOException {
      ProxySettings proxySettings = proxyProvider.getProxyFor(HttpClientFactory.toUrl(uri));
      HttpClientFactory.LOG.debug("ProxySelector with ProxySettings: {}", proxySettings);
      if (proxySettings == null){
          return Proxy.NO_PROXY;
      } else {
          return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.proxyHost, proxySettings.proxyPort));  
      }
  }

  @Override
  public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    HttpClientFactory.LOG.debug("Connect failed to uri: {}, addr: {}", uri, sa, ioe);
  }
}
