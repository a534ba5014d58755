/*
 * Posts one message per call over a client that is created for that call and closed afterwards.
 * sendMessage passes the url, an Authorization value of "Basic " plus the token, and the data to
 * the request objects. It then hands the request to the client with a response handler that turns
 * any result other than 200 into an IOException. createHttpClient is protected, so a subclass can
 * supply another client.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.h;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.c;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.i;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.e;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.s;

import java.io.IOException;

import org.zeroturnaround.javarebel.reporting.backend.MetricsHttpClientHelper;

public class SegmentIOBackendLite$HttpBackend {
  private final String apiToken;
  /**
   * Passed as the timeout to MetricsHttpClientHelper.defaultClient each time a client is built.
   */
  private final int timeout = 3000;

  protected SegmentIOBackendLite$HttpBackend(String apiToken) {
    this.apiToken = apiToken;
  }

  public void sendMessage(String url, String data, String type) throws Exception {
    h method = new h(url);
    method.b("Authorization", "Basic " + apiToken);
    method.a(new s(data, i.c));
    com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.h httpclient = createHttpClient();
    try {
      httpclient.a(method, new e<Object>() {
        @Override
        public Object handleResponse(c response) throws IOException {
          // Runs before the status check, so it acts on every response, failed or not.
          com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.i.a(response.a_14());
          if (response.a_3() != 200) {
            throw new IOException("HTTP request failed: " + response.a_3() + " " + response.b_());
          }
          return null;
        }
      });
    } finally {
      // Runs even when the handler throws, so a failed send never leaves its client open.
      httpclient.close();
    }
  }

  protected com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.h createHttpClient() {
    return MetricsHttpClientHelper.defaultClient(timeout).a_3();
  }
}
