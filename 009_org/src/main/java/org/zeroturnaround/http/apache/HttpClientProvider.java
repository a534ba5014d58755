/*
 * Runs one HTTP request through Apache HttpClient, building a fresh client and single-connection
 * manager per call and closing the client when the call ends. The setters store hostname checking,
 * the trust strategy and the redirect strategy, and these are read at the next executeRequest, so
 * changes apply only to later calls. The URL chosen by Request.urlFor is both the request target
 * and what the proxy provider is asked about. The response is reduced to its status code and UTF-8
 * body.
 */
package org.zeroturnaround.http.apache;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.http.HttpConstants;
import org.zeroturnaround.http.HttpProvider;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.Request;
import org.zeroturnaround.http.Response;
import org.zeroturnaround.http.ZTTrustStrategy;
import org.zeroturnaround.http.standard.ZTAllowAllHostVerifier;

public class HttpClientProvider implements HttpProvider, HttpConstants {

	private static final Logger log = LoggerFactory.getLogger(HttpClientProvider.class);
	
	/**
	 * Defaults to true. When false, sslSocketFactory uses ZTAllowAllHostVerifier.INSTANCE instead
	 * of the browser-compatible verifier.
	 */
	private boolean verifyHostnames = true;
	private TrustStrategy trustStrategy;
	private final ProxyProvider proxyProvider;
	private RedirectStrategy redirectStrategy;
	
	public HttpClientProvider(ProxyProvider proxyProvider) {
		this.proxyProvider = proxyProvider;
	}
	
	@Override
	public Response executeRequest(String requestMethod, Request request) throws IOException, GeneralSecurityException {
		URL url = request.urlFor(requestMethod);
		
		// The scheme registry, and with it the SSL socket factory, is rebuilt on every request,
		// which is where the current verifyHostnames and trustStrategy take effect.
		SingleClientConnManager connectionManager = new SingleClientConnManager(createRegistry());
		
		DefaultHttpClient httpClient = new Java14DefaultHttpClient(connectionManager);

		try {
			if (redirectStrategy != null) {
				httpClient.setRedirectStrategy(redirectStrategy);
			}

			if (request.getTimeout() != null) {
				// The same timeout bounds both connection setup and waiting for data on the
				// socket, in milliseconds.
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), request.getTimeout());
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), request.getTimeout());
			}

			if (proxyProvider != null) {
				ProxySettings proxy = proxyProvider.getProxyFor(url);
				// This is logged even when the provider returns null, in which case no default
				// proxy parameter is set.
				log.info("Using proxy: " + proxy + " for URL [" + url + "]");
				
				if (proxy != null) {
					httpClient.getParams().setParameter("http.route.default-proxy", new HttpHost(proxy.proxyHost, proxy.proxyPort));
					
					// Credentials are scoped to the proxy host and port only, and a null user
					// means no credentials are registered.
					if (proxy.proxyUser != null) {
						httpClient.getCredentialsProvider().setCredentials(
							new AuthScope(proxy.proxyHost, proxy.proxyPort),
							new UsernamePasswordCredentials(proxy.proxyUser, proxy.proxyPassword));
					}
				}
			}
			
			HttpRequestBase requestBase = null;
			
			if ("GET".equals(requestMethod)) {
				requestBase = new HttpGet(url.toExternalForm());
			} else if ("DELETE".equals(requestMethod)) {
				requestBase = new HttpDelete(url.toExternalForm());
			} else if ("POST".equals(requestMethod)) {
				HttpPost method = new HttpPost(url.toExternalForm());
				method.setHeader("Content-Type", "application/x-www-form-urlencoded");
				// POST sends the parameters as a form-encoded body, which matches urlFor leaving
				// them out of the URL.
				method.setEntity(new StringEntity(request.urlEncodedParams()));
				
				requestBase = method;
			}
			
			if (requestBase == null) {
				// Any method other than GET, DELETE or POST ends here, and the finally block still
				// closes the client.
				throw new UnsupportedOperationException("HTTP Method " + requestMethod + " not implemented.");
			}

			for (Request.Pair header : request.getHeaders()) {
				// setHeader replaces an earlier header of the same name, so for a name added twice
				// to the Request the last value is sent.
				requestBase.setHeader(header.key, header.value);
			}
			
			return executeHttpMethod(httpClient, requestBase);
		} finally {
			httpClient.close();
		}
	}

	private SchemeRegistry createRegistry() throws GeneralSecurityException {
		SchemeRegistry registry = new SchemeRegistry();

		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		// Port 443 is the default for https URLs that name no port.
		registry.register(new Scheme("https", 443, sslSocketFactory()));

		return registry;
	}

	private SSLSocketFactory sslSocketFactory() throws GeneralSecurityException {
	    X509HostnameVerifier hostnameVerifier = verifyHostnames ? SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER : ZTAllowAllHostVerifier.INSTANCE;
	    
		return HttpsSocketFactoryLock.getFactory(trustStrategy, hostnameVerifier);
	}

	private Response executeHttpMethod(HttpClient client, HttpUriRequest method) throws IOException {
		HttpResponse resp = client.execute(method);
		
		// a response without an entity has no body
		String responseBody = (resp.getEntity() == null) ? null : EntityUtils.toString(resp.getEntity(), "UTF-8");
		
		return new Response(resp.getStatusLine().getStatusCode(), responseBody);
	}

	@Override
	public void setVerifyHostnames(boolean value) {
		this.verifyHostnames = value;
	}
	
	@Override
	public void setTrustStrategy(ZTTrustStrategy trustStrategy) {
		this.trustStrategy = new TrustStrategyWrapper(trustStrategy);
	}
	
	@Override
	public void setRedirectStrategy(RedirectStrategy strategy) {
		this.redirectStrategy = strategy;
	}
}
