package com.talnolio.http.proxy;

import java.net.PasswordAuthentication;

import org.apache.http.HttpHost;

/**
 * Supplies the credentials for a proxy, or null when it knows none.
 */
public interface ProxyAuthProvider {

  PasswordAuthentication getAuthenticationFor(HttpHost host);
}
