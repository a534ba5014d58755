/*
 * Sends a JSON payload as an HTTP POST with an Authorization header of "Basic " plus the stored
 * token, building a new client for each call and closing it afterwards. The response handler
 * drains the body and turns any status other than 200 into an IOException, which propagates out of
 * sendMessage. Subclasses change how the client is built by overriding createHttpClient, or
 * replace sending entirely by overriding sendMessage.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.HttpClientFactory;
import com.talnolio.javarebel.NoProxyProvider;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpResponse;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ContentType;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpStatus;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.HttpClientResponseHandler;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.StringEntity;

import java.io.IOException;

public class SegmentIOBackend$HttpBackend {
        
        /**
         * Passed to HttpClientFactory as the client timeout; the proxy subclass passes its own
         * 3000 literal instead of reading this field, so the two values must be changed together.
         */
        private final int timeout = 3000;
        private final String apiToken;
        
        protected SegmentIOBackend$HttpBackend(String apiToken) {
            this.apiToken = apiToken;
        }

        /**
         * Only endpoint and data shape the request; the user argument is not read here.
         */
        public void sendMessage(String endpoint, String data, String user) throws Exception {
            HttpPost method = new HttpPost(endpoint);
            // The token is inserted exactly as given, with no encoding applied at this point.
            method.setHeader("Authorization", "Basic " + this.apiToken);
            method.setEntity(new StringEntity(data, ContentType.APPLICATION_JSON));
            final CloseableHttpClient httpClient = createHttpClient();
            try {
                httpClient.execute(method, new HttpClientResponseHandler<Object>() {
                    @Override
                    public Object handleResponse(ClassicHttpResponse response) throws IOException {
                        // Drain the body so the connection can be released
                        EntityUtils.consume(response.getEntity());
                        // Only exactly 200 counts as success, so a 201 or 204 response also
                        // throws.
                        if (response.getCode() != HttpStatus.SC_OK) {
                            throw new IOException("HTTP request failed: " + response.getCode() + " " + response.getReasonPhrase());
                        }
                        return null;
                    }
                });
            } finally {
                // Closing in finally releases the client even when execute throws, including on
                // the non-200 IOException.
                httpClient.close();
            }
        }
        
        protected CloseableHttpClient createHttpClient() {
            return HttpClientFactory.createClient(timeout, new NoProxyProvider()).build();
        }
    }
