/*
 * Posts a message string to a base URL plus a method path with a fresh HTTP client per call,
 * applying a timeout to both connecting and reading and treating any status other than 200 as
 * failure.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.DefaultHttpConnectionClient;
import com.talnolio.javarebel.EntityContentType;
import com.talnolio.javarebel.EntityUtil;
import com.talnolio.javarebel.HttpConnectionClient;
import com.talnolio.javarebel.HttpPostRequest;
import com.talnolio.javarebel.HttpResponseHandle;
import com.talnolio.javarebel.StringRequestEntity;

import java.io.IOException;

public class SegmentIOBackend$HttpBackend {

  private final String url;
  private final int timeout;

  public SegmentIOBackend$HttpBackend(String url) {
    // Defaults the timeout to 3000, used as both the connection and the socket timeout.
    this(url, 3000);
  }

  public SegmentIOBackend$HttpBackend(String url, int timeout) {
    this.url = url;
    this.timeout = timeout;
  }

  public void sendMessage(String msg, String method) throws Exception {
    // Joins base and method with exactly one slash, e.g. base "/v1" or "/v1/" with method "track"
    // both give "/v1/track".
    if (url.endsWith("/")) {
      doSend(msg, url + method);
    } else {
      doSend(msg, url + "/" + method);
    }
  }

  private void doSend(String msg, String url) throws Exception {
    HttpConnectionClient httpClient = new DefaultHttpConnectionClient();
    HttpResponseHandle response = null;
    try {
      HttpPostRequest post = new HttpPostRequest(url);
      StringRequestEntity data = new StringRequestEntity(msg, EntityContentType.MESSAGE);
      post.setEntity(data);

      httpClient.getParams().setIntParameter("http.connection.timeout", timeout);
      httpClient.getParams().setIntParameter("http.socket.timeout", timeout);

      // Registers the scheme returned by SegmentIOBackend on each new client before the request is
      // executed.
      httpClient.getConnectionManager().getSchemeRegistry().register(SegmentIOBackend._access$000());

      response = httpClient.execute(post);
      // Only 200 counts as success, so even other 2xx codes throw.
      if (response.getStatusLine().getStatusCode() != 200){
        throw new IOException("HTTP request failed: " + response.getStatusLine().toString());
      }
    }
    finally {
      // Runs on success and on failure: the response body is consumed when one arrived, and the
      // client is always closed.
      if (response != null){
        EntityUtil.consume(response.getEntity());
      }
      httpClient.close();
    }
  }
}
