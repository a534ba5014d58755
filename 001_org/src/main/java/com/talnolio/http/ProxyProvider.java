/*
 * Adds per-URI proxy selection to the credential lookup of ProxyAuthProvider.
 */
package com.talnolio.http;

import com.talnolio.http.proxy.ProxyAuthProvider;

import java.net.URI;

import org.apache.http.HttpHost;

public interface ProxyProvider extends ProxyAuthProvider {

  HttpHost getProxyFor(URI uri);

}
