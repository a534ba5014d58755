package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.h;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ContentType;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.StringEntity;

import org.zeroturnaround.javarebel.reporting.backend.MetricsHttpClientHelper;

/**
 * Lite backand.
 */
public class SegmentIOBackendLite$HttpBackend {
  private final String apiToken;
  /**
   * Passed to MetricsHttpClientHelper as the single timeout for every stage of the request.
   */
  private final int timeout = 3000;

  protected SegmentIOBackendLite$HttpBackend(String apiToken) {
    super();
    this.apiToken = apiToken;
  }

  /**
   * Sends a message to the reporting API.
   * 
   * @param url
   *          reporting url
   * @param messages
   *          message body
   * @param mode
   *          reporting mode, e.g. track or identify
   * @throws Exception
   *           on failure
   */
  public void sendMessage(String url, String messages, String mode) throws Exception {
    h method = new h(url);
    // The token is sent verbatim after "Basic ", so it must already be in the form the header
    // expects.
    method.b("Authorization", "Basic " + apiToken);
    StringEntity requestEntity = new StringEntity(messages, ContentType.c);
    method.a(requestEntity);

    // A new client is built for each message and closed in the finally block, so no connections
    // outlive a send.
    CloseableHttpClient httpclient = createHttpClient();

    try {
      httpclient.a(method, new SegmentIOBackendLite$HttpBackend$1(this));
    } finally {
      httpclient.close();
    }

  }

  protected CloseableHttpClient createHttpClient() {
    return MetricsHttpClientHelper.defaultClient(timeout).a_4();
  }

}
