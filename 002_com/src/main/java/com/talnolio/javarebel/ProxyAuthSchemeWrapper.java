/*
 * Wraps an HttpClient 5 AuthScheme used for proxy authentication and forwards every call to the
 * delegate while reporting results to tracker.owner. generateAuthResponse stores a host-and-port
 * copy of the host in lastProxyHost. On success it passes the PasswordAuthentication that
 * tracker.challenges holds for that host to owner.authenticate. An AuthenticationException, or a
 * delegate that reports the challenge complete, leads to owner.authenticateAnonymously. Because
 * isChallengeComplete reads lastProxyHost, a completion seen before any response was generated
 * reports null.
 */
package com.talnolio.javarebel;

import java.net.PasswordAuthentication;
import java.security.Principal;

class ProxyAuthSchemeWrapper implements com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthScheme {
	/**
	 * Read from HttpClientFactory rather than this class, so the null check in reportAuthSuccess
	 * follows whether assertions are enabled for HttpClientFactory.
	 */
	private static final boolean assertionsOff = !HttpClientFactory.class.desiredAssertionStatus();
	final AuthChallengeWrapper tracker;
	final com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthScheme delegate;
	com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost lastProxyHost;

	ProxyAuthSchemeWrapper(AuthChallengeWrapper tracker, com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthScheme delegate) {
		this.tracker = tracker;
		this.delegate = delegate;
		this.lastProxyHost = null;
	}
	
	@Override
	public void processChallenge(com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthChallenge authChallenge, com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext httpContext) throws com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.MalformedChallengeException {
		delegate.processChallenge(authChallenge, httpContext);
	}

	@Override
	public boolean isResponseReady(com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host, com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.CredentialsProvider challengeType, com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext httpContext)
			throws com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthenticationException {
		return delegate.isResponseReady(host, challengeType, httpContext);
	}

	@Override
	public boolean isConnectionBased() {
		return delegate.isConnectionBased();
	}

	@Override
	public boolean isChallengeComplete() {
		// A true result from the delegate is always reported as a failure for the last host before
		// it is returned.
		boolean expired = delegate.isChallengeComplete();
		if (expired) {
			reportAuthFailure(lastProxyHost);
		}
		return expired;
	}

	@Override
	public String getName() {
		return delegate.getName();
	}

	@Override
	public Principal getPrincipal() {
		return delegate.getPrincipal();
	}

	@Override
	public String getRealm() {
		return delegate.getRealm();
	}

	@Override
	public String generateAuthResponse(com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host, com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpRequest request, com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext httpContext)
			throws com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthenticationException {
		try {
			// The host is stored before the delegate runs, so a later isChallengeComplete sees
			// this host even when generation throws.
			lastProxyHost = cloneHost(host);
			final String s = delegate.generateAuthResponse(host, request, httpContext);
			// Success is reported as soon as a response string exists, before any proxy reply,
			// which is why the log says maybe.
			reportAuthSuccess(lastProxyHost, s);
			return s;
		}
		catch (final com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthenticationException ex) {
			// The failure is reported for a fresh copy of the same host, and the exception is then
			// rethrown unchanged.
			reportAuthFailure(cloneHost(host));
			throw ex;
		}
	}

	/**
	 * tracker.challenges is keyed by the cloned host, which relies on HttpHost comparing by value.
	 * Any entry that is not a PasswordAuthentication fails the cast.
	 */
	private void reportAuthSuccess(final com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host, String result) {
		HttpClientFactory.LOG.debug("Proxy auth maybe succeeded: {}, scheme: {}", host, delegate);
		PasswordAuthentication pwd = (PasswordAuthentication)tracker.challenges.get(host);
		// With assertions disabled, a missing entry passes null on to authenticate.
		if (!assertionsOff && pwd == null) {
			throw new AssertionError();
		} else {
			tracker.owner.authenticate(host, pwd);
		}
	}

	private void reportAuthFailure(final com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost lastProxyHost) {
		HttpClientFactory.LOG.debug("Proxy auth failed: {}, scheme: {}", lastProxyHost, delegate);
		tracker.owner.authenticateAnonymously(lastProxyHost);
	}

	/**
	 * Keeps only host name and port and drops everything else, so challenge lookups match on those
	 * two values alone.
	 */
	private com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost cloneHost(final com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host) {
		return new com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost(host.getHostName(), host.getPort());
	}
}
