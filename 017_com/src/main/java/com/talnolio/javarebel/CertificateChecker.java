/*
 * Contract for judging a certificate chain; DEFAULT is an AcceptAllCertificateChecker, which
 * defers to the platform's default trust manager.
 */
package com.talnolio.javarebel;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public abstract interface CertificateChecker
{
  public static final CertificateChecker DEFAULT = new AcceptAllCertificateChecker();
  
  public abstract boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException;
  
  public abstract KeyStore getKeyStore();
}
