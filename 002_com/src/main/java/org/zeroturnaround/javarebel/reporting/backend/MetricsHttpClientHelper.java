/*
 * Builds a preconfigured Apache HttpClient builder in which one millisecond timeout value governs
 * every stage of a request. A pooling connection manager obtained from HttpsConnectionFactory gets
 * socket read, connect and connection time-to-live limits. The client builder adds a response
 * timeout and a fixed user agent. The builder is returned unbuilt, so callers must call build
 * themselves and may add further settings first.
 */
package org.zeroturnaround.javarebel.reporting.backend;

import com.talnolio.javarebel.HttpsConnectionFactory;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.config.ConnectionConfig;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.config.RequestConfig;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.SocketConfig;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.util.TimeValue;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.util.Timeout;

public class MetricsHttpClientHelper {
  /**
   * Creates Http Client for sending usage metrics info.
   * 
   * @param timeout
   *          timeout for all stages (connection/response/http connection
   *          allocation)
   * @return the httpclient builder
   */
  public static HttpClientBuilder defaultClient(int timeout) {
    // One Timeout object is shared by every setting below; for example 3000 becomes a 3 second
    // limit on reads, connects, pooled connection lifetime and responses alike.
    final Timeout timeoutObj = Timeout.ofMilliseconds(timeout);
    final PoolingHttpClientConnectionManager connectionManager = new HttpsConnectionFactory()
        .setDefaultSocketConfig(SocketConfig.custom()
                                                                                 .setSoTimeout(timeoutObj)
                                                                                 .build())
        .setDefaultConnectionConfig(ConnectionConfig.custom()
                                                                                 .setConnectTimeout(timeoutObj)
                                                                                 .setTimeToLive((TimeValue) timeoutObj)
                                                                                 .build())
        .build();
    // The connection manager created above is attached here, so the timeouts set on it apply to
    // every client built from this builder.
    return HttpClientBuilder.create()
                                                                 .setConnectionManager(connectionManager)
                                                                 .setDefaultRequestConfig(RequestConfig.custom()
                                                                                               .setResponseTimeout(timeoutObj)
                                                                                               .build())
                                                                 .setUserAgent("Apache-HttpClient");
  }
}
