/*
 * Performs one HTTP exchange for a verb and request, with certificate trust set either as a
 * blanket flag or through a CertificateChecker.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.security.GeneralSecurityException;

public abstract interface HttpTransport
{
  public abstract HttpResponse execute(String method, HttpRequest2 request)
    throws IOException, GeneralSecurityException;
  
  public abstract void setTrustAllCerts(boolean trustAll);
  
  public abstract void setCertificateChecker(CertificateChecker checker)
    throws GeneralSecurityException;
}
