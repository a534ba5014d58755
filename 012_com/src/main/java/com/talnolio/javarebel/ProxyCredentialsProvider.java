/*
 * Supplies proxy credentials to the HTTP client. It asks the ProxyProvider for the proxy
 * configured for the requested scope's host and port, and otherwise uses the credentials stored in
 * BasicCredentialsProvider.
 */
package com.talnolio.javarebel;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;

final class ProxyCredentialsProvider extends BasicCredentialsProvider {

	private ProxyProvider provider;

	ProxyCredentialsProvider(ProxyProvider proxyProvider) {
		provider = proxyProvider;
	}

	public Credentials getCredentials(AuthScope authscope) {
		ProxySettings proxy = provider.getProxyFor(LicenseServerClients.proxyUrlFor(authscope));
		if (proxy != null && proxy.needsAuthentication()) {
			// A null password is sent as an empty string, while the user name is passed as given.
			String password = proxy.proxyPassword != null ? new String(proxy.proxyPassword) : "";
			return new UsernamePasswordCredentials(proxy.proxyUser, password);
		} else {
			return super.getCredentials(authscope);
		}
	}

}
