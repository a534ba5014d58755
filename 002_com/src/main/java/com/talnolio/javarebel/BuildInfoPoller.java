/*
 * Polls the IDE's build-info endpoint on a background thread and reports progress to the owning
 * BuildInfoClient. run first makes a strict request in which a 501 means no build info, then loops
 * every 200 ms. A 200 response whose body is BUILDING adds to the pending count, and a 204 clears
 * it. While a build is pending, a timeout is read as the build being finished. Any exception ends
 * the loop, and the finally block then releases all waiters.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.HttpClient;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpRequest;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpResponse;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpStatus;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ParseException;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.support.ClassicRequestBuilder;

class BuildInfoPoller implements Runnable {

  private static final int LONG_TIMEOUT_MS = 35_000;

  private static final int SHORT_TIMEOUT_MS = 1_000;

  private static final int POLL_INTERVAL_MS = 200;

  private final URI uri;

  final BuildInfoClient client;

  public BuildInfoPoller(BuildInfoClient client, String ideURL) throws URISyntaxException {
    this.client = client;
    this.uri = new URI(ideURL).resolve("/build/info");
  }

  @Override
  public void run() {
    ClassicRequestBuilder request = ClassicRequestBuilder.get().setUri(uri);

    // The 1-second client is used only while building, where a timeout counts as finished. The
    // 35-second client serves the first request and the idle polls.
    CloseableHttpClient web = HttpClientFactory.createClient(SHORT_TIMEOUT_MS, new NoProxyProvider()).build();
    CloseableHttpClient ideWeb = HttpClientFactory.createClient(LONG_TIMEOUT_MS, new NoProxyProvider()).build();

    try {
      pollWithRetry(ideWeb, request);
      for (;;) {
        if (BuildState.BUILDING.equals(client.tracker.state())) {
          try {
            poll(web, request.build());
          } catch (SocketTimeoutException e) {
            // a timeout while building means the build has finished
            client.markFinished();
          }
        } else {
          poll(ideWeb, request.build());
        }
        TimeUnit.MILLISECONDS.sleep(POLL_INTERVAL_MS);
      }
    } catch (BuildInfoUnavailableException e) {
      BuildInfoClient.LOG.info("IDE does not provide build info");
    } catch (IOException e) {
      BuildInfoClient.LOG.warn("Failed to connect to IDE, giving up", e);
    } catch (Throwable t) {
      BuildInfoClient.LOG.error("Not able to access build info", t);
    } finally {
      // Runs on every exit from run, so no thread stays blocked in awaitBuild after polling stops.
      client.markFinished();
    }
  }

  private void poll(HttpClient web, ClassicHttpRequest request) throws IOException {
    web.execute(request, this::handleResponse);
  }

  private Void handleResponse(ClassicHttpResponse response) throws IOException {
    int statusCode = response.getCode();
    if (HttpStatus.SC_OK == statusCode) {
      try {
        // A 200 body other than BUILDING leaves the state unchanged.
        if ("BUILDING".equals(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8))) {
          client.markPending();
        }
      } catch (ParseException e) {
        throw new IOException(e);
      }
    } else if (HttpStatus.SC_NO_CONTENT == statusCode) {
      client.markFinished();
    } else {
      // Any other status throws, which ends the polling loop in run.
      throw new IllegalArgumentException("Unknown status code");
    }
    return null;
  }

  private Void handleStrictResponse(ClassicHttpResponse response) throws IOException {
    // 501 means the IDE does not provide build info
    if (response.getCode() == HttpStatus.SC_NOT_IMPLEMENTED) {
      throw new BuildInfoUnavailableException();
    }
    return handleResponse(response);
  }

  /**
   * Makes the first request and retries once after an I/O failure. BuildInfoUnavailableException
   * is itself an IOException, so it is caught first and rethrown, which stops a 501 from being
   * retried.
   */
  private void pollWithRetry(HttpClient web, ClassicRequestBuilder request) throws BuildInfoUnavailableException, IOException {
    try {
      web.execute(request.build(), this::handleStrictResponse);
    } catch (BuildInfoUnavailableException e) {
      throw e;
    } catch (IOException e) {
      BuildInfoClient.LOG.warn("Failed to connect to IDE, trying again", e);
      web.execute(request.build(), this::handleStrictResponse);
    }
  }

}
