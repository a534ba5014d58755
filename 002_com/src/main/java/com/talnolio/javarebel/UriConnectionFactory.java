/*
 * Turns a URI into an HttpHost, on top of CredentialProvider.
 */
package com.talnolio.javarebel;

import java.net.URI;

public interface UriConnectionFactory extends CredentialProvider {

	com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost connect(URI uri);
}
