package org.zeroturnaround.http;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.http.client.RedirectStrategy;

/**
 * Executes HTTP requests with one HTTP library.
 */
public interface HttpProvider {

  Response executeRequest(String requestMethod, Request request) throws IOException, GeneralSecurityException;

  void setVerifyHostnames(boolean value);

  void setTrustStrategy(ZTTrustStrategy trustStrategy) throws GeneralSecurityException;

  void setRedirectStrategy(RedirectStrategy strategy);

}
