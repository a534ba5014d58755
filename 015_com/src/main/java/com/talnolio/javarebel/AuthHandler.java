/*
 * Declares two callbacks taking an HTTP request, one of which also receives a username and
 * password pair.
 */
package com.talnolio.javarebel;

import java.net.PasswordAuthentication;

public interface AuthHandler {

  void onCredentials(com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpRequest request, PasswordAuthentication credentials);

  void onChallenge(com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpRequest request);
}
