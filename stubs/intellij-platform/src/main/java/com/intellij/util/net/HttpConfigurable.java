// Compile-only stand-in for the IntelliJ platform class com.intellij.util.net.HttpConfigurable in its newer form
// (PROXY_TYPE_IS_SOCKS, PROXY_EXCEPTIONS) that replaces the openapi 7.0.3 one; the IDE provides the real one.
package com.intellij.util.net;

import com.intellij.openapi.application.ApplicationManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class HttpConfigurable {

  public boolean USE_HTTP_PROXY;
  public boolean PROXY_TYPE_IS_SOCKS;
  public String PROXY_HOST;
  public int PROXY_PORT;
  public boolean PROXY_AUTHENTICATION;
  public String PROXY_LOGIN;
  public String PROXY_PASSWORD_CRYPT;
  public boolean KEEP_PROXY_PASSWORD;
  public String PROXY_EXCEPTIONS;

  public static HttpConfigurable getInstance() {
    return ApplicationManager.getApplication().getService(HttpConfigurable.class);
  }

  public String getPlainProxyPassword() {
    return PROXY_PASSWORD_CRYPT == null ? null : new String(Base64.getDecoder().decode(PROXY_PASSWORD_CRYPT), StandardCharsets.UTF_8);
  }

  public void setPlainProxyPassword(String password) {
    PROXY_PASSWORD_CRYPT = password == null ? null : Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
  }
}
