package org.zeroturnaround.http.apache;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;
import org.zeroturnaround.http.ZTTrustStrategy;

/**
 * Wraps around ZT specific {@link ZTTrustStrategy} and adapts it to Apache's {@link TrustStrategy} interface.
 */
public class TrustStrategyWrapper implements TrustStrategy {

	private final ZTTrustStrategy trustStrategy;

	public TrustStrategyWrapper(ZTTrustStrategy trustStrategy) {
		this.trustStrategy = trustStrategy;
	}

	@Override
	public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		return trustStrategy.isTrusted(chain, authType);
	}

}
