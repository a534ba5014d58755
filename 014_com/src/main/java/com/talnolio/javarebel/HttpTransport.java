/*
 * Executes an HTTP request for a method name such as those in HttpMethod; the other two methods
 * set transport options.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface HttpTransport {

  HttpResponse execute(String method, HttpRequest request) throws IOException, GeneralSecurityException;

  void setUseProxy(boolean preemptive);

  void setProxy(CertificateVerifier trustAll) throws GeneralSecurityException;

}
