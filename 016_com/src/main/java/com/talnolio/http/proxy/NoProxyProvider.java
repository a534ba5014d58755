package com.talnolio.http.proxy;

import com.talnolio.http.ProxyProvider;

import java.net.PasswordAuthentication;
import java.net.URI;

import org.apache.http.HttpHost;

/**
 * Returns null for every URI to mean "no proxy", a direct connection. Callers must handle null.
 */
public class NoProxyProvider implements ProxyProvider {

	@Override
	public HttpHost getProxyFor(URI uri) {
		return null;
	}

	@Override
	public PasswordAuthentication getAuthenticationFor(HttpHost host) {
		return null;
	}

	@Override
	public String toString() {
		return "NoProxyProvider - null";
	}

}
