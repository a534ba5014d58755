/*
 * Implements Apache HttpClient's TrustStrategy, returning true regardless of the chain and
 * authentication type passed in.
 */
package com.talnolio.javarebel;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

// Accepts every server certificate chain.
final class TrustAllStrategy
  implements TrustStrategy
{
  public boolean isTrusted(X509Certificate[] chain, String authType)
    throws CertificateException
  {
    return true;
  }
}
