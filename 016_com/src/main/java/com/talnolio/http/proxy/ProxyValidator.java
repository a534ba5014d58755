/*
 * Tests proxy settings by sending a single GET to the configured URL through them. The settings
 * are wrapped in a provider that returns them for any URL. validateSettings returns true for any
 * response except 407 Proxy Authentication Required. It returns false on a 407 or on an
 * IOException.
 */
package com.talnolio.http.proxy;

import com.talnolio.http.HttpClientHelper;
import com.talnolio.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.bundled.org.apache.http.client.methods.CloseableHttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;

public class ProxyValidator {

	private static final Logger log = LoggerFactory.getLogger(ProxyValidator.class);

	private final URL url;

	private final int timeout;

	public ProxyValidator(URL url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public boolean validateSettings(final ProxySettings ps) {
		try {
			log.debug("Validating proxy settings: {}", ps);
			// Retries are disabled so a failing proxy is reported after one attempt, within the
			// given timeout.
			CloseableHttpClient http = HttpClientHelper.defaultClient(timeout, dummyProxyProvider(ps))
					.disableAutomaticRetries().setUserAgent(String.format("JRebel-Proxy/%s", RebelConf.getRebelVersion()))
					.build();
			try {
				CloseableHttpResponse response = http.execute(new HttpGet(url.toString()));
				EntityUtils.consumeQuietly(response.getEntity());
				// Any other status, including 404 or 500, counts as valid, because only a proxy
				// authentication demand is treated as a settings failure.
				return org.zeroturnaround.bundled.org.apache.http.HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED != response
						.getStatusLine().getStatusCode();
			} finally {
				// Runs even after the return above; if close throws IOException, that replaces the
				// pending result and the method returns false.
				http.close();
			}
		} catch (IOException e) {
			// Only IOException is caught here; runtime exceptions from building or executing the
			// client reach the caller.
			log.debug("Proxy settings validation failed: {}", ps, e);
		}
		return false;
	}

	private ProxyProvider dummyProxyProvider(final ProxySettings ps) {
		return new ProxyProvider() {
			@Override
			public ProxySettings getProxyFor(URL url) {
				return ps;
			}

			@Override
			public String toString() {
				return "ProxyValidator dummyProxyProvider " + ps;
			}
		};
	}

}
