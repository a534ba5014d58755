/*
 * Supplies the HTTP client that the notification post thread fetches once and uses for every
 * request it sends.
 */
package com.talnolio.javarebel;

public interface HttpClientProvider {
  com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.HttpClient getHttpClient();
}
