package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URI;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;

import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;

/**
 * Connects through the proxy that the IDE hands in (Licensing.setProxyProvider).
 */
class ProxyProviderTransport implements UriConnectionFactory {

  private final ProxyProvider provider;
  private volatile ProxySettings lastSettings;

  ProxyProviderTransport(ProxyProvider provider) {
    this.provider = provider;
  }

  @Override
  public HttpHost connect(URI uri) {
    try {
      ProxySettings settings = provider.getProxyFor(uri.toURL());
      lastSettings = settings;
      return settings == null ? null : new HttpHost(settings.proxyHost, settings.proxyPort);
    } catch (MalformedURLException e) {
      return null;
    }
  }

  @Override
  public PasswordAuthentication requestCredentials(HttpHost proxy) {
    ProxySettings settings = lastSettings;
    return settings != null && settings.needsAuthentication() ? settings.getAuthentication() : null;
  }
}
