package com.talnolio.http.proxy;

import com.talnolio.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;

import java.net.URL;

/**
 * Returns null for every URL to mean "no proxy settings". Callers must handle null.
 */
public class NoProxyProvider implements ProxyProvider {

	@Override
	public ProxySettings getProxyFor(URL url) {
		return null;
	}

	@Override
	public String toString() {
		return "NoProxyProvider - null";
	}

}
