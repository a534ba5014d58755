/*
 * Supplies user name and password credentials for a given HTTP host.
 */
package com.talnolio.javarebel;

import java.net.PasswordAuthentication;

public interface CredentialProvider {
    PasswordAuthentication requestCredentials(com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost request);
}
