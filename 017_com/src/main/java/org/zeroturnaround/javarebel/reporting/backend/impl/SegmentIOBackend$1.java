/*
 * Certificate trust strategy that never vouches for a chain, returning false for every certificate
 * chain and auth type.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.CertificateTrustStrategy;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

final class SegmentIOBackend$1 implements CertificateTrustStrategy {

  public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    // Certificates are not trusted unconditionally; standard validation applies
    return false;
  }
}
