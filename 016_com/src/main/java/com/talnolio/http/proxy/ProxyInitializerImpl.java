package com.talnolio.http.proxy;

import com.talnolio.http.ProxyProvider;

import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * {@link ProxyInitializer} that creates proxy holders in the IDE context using the client settings.
 */
public class ProxyInitializerImpl implements ProxyInitializer {

	@Override
	public HttpProxyHolder create(ProxySource.Destination destination) {
		// Every destination gets the same client settings provider. Only the destination differs,
		// and the context is always IDE.
		final ProxyProvider proxyProvider = JRebelClientAdapter.getInstance().getClientSettings();
		return new HttpProxyHolder(destination, proxyProvider, ProxySource.Context.IDE);
	}

}
