package com.talnolio.http.proxy;

import java.net.PasswordAuthentication;

import org.apache.http.HttpHost;

/**
 * Told whether the credentials handed to a proxy were accepted, so it can keep or forget them.
 */
public interface ProxyAuthStorage {

  void authSucceeded(HttpHost host, PasswordAuthentication auth);

  void authFailed(HttpHost host);
}
