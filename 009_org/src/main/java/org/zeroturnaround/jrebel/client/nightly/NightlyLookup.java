/*
 * Fetches nightly build info and the stable release version from two update endpoints on one
 * background thread, keeping the newest result in a volatile field. Callers that register while a
 * lookup runs join it: their listener is queued and gets the same outcome. The outcome is
 * broadcast to every queued listener, after which the queue is cleared and lookupRunning reset,
 * under the object lock that refresh also takes. A failed lookup sets the stored result to null.
 */
package org.zeroturnaround.jrebel.client.nightly;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

class NightlyLookup
{
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(NightlyLookup.class);
  private static final String NIGHTLY_ENDPOINT = "https://updates.example/jrebel/nightly-version.json";
  /**
   * When this configuration key is set, its value replaces the stable version the server would
   * report, and that request is skipped.
   */
  private static final String TEST_RELEASE_VERSION = RebelConf.getString("rebel.ide.test.nightly-switch.update_site_version", null);
  private static final String RELEASE_ENDPOINT = "https://updates.example/jrebel/jrebel-stable-version.txt";

  private final List<NightlyLookupListener> listeners = new ArrayList<>();
  private final ExecutorService executor = ExecutorUtil.newSingleThreadExecutor("rebel-nightly-lookup-%d");
  /**
   * Ensures only one lookup task is submitted at a time; stopSuccess and stopError reset it in
   * their finally blocks.
   */
  private AtomicBoolean lookupRunning = new AtomicBoolean(false);
  private volatile NightlyDto lastResponse;

  /**
   * Shares the lock with stopSuccess and stopError. A listener added while results are being
   * delivered therefore waits, and then starts a fresh lookup instead of being dropped.
   */
  synchronized void refresh(@NotNull NightlyLookupListener listener)
  {
    listeners.add(listener);
    if (lookupRunning.compareAndSet(false, true)) {
      executor.submit(new Runnable() {
        public void run()
        {
          try {
            NightlyDto dto = queryEndPointAndGetDto();
            // Stored before listeners are called, so their callbacks and getFreshNightlyDto read
            // the new value.
            NightlyLookup.this.lastResponse = dto;
            stopSuccess(dto);
          } catch (Exception e) {
            log.error(e);
            lastResponse = null;
            stopError();
          }
        }
      });
    } else {
      log.debug("Not starting another lookup, using existing running process");
    }
  }

  private synchronized void stopSuccess(NightlyDto dto)
  {
    try {
      for (NightlyLookupListener listener : listeners) {
        listener.gotResponse(dto);
      }
    } finally {
      lookupRunning.set(false);
      listeners.clear();
    }
  }

  private synchronized void stopError()
  {
    try {
      for (NightlyLookupListener listener : listeners) {
        listener.gotError();
      }
    } finally {
      lookupRunning.set(false);
      listeners.clear();
    }
  }

  /**
   * Runs the two requests in sequence; if either one fails, or parsing fails, the whole lookup
   * fails.
   */
  NightlyDto queryEndPointAndGetDto() throws Exception
  {
    String nightlyResponse = getNightlyResponse();
    String releaseResponse = getReleaseResponse();
    NightlyDto dto = toDto(nightlyResponse, releaseResponse);
    log.debug("Server responded with dto: {}", dto);
    return dto;
  }

  String getNightlyResponse() throws IOException
  {
    return getResponse(NIGHTLY_ENDPOINT);
  }

  private String getResponse(String url) throws IOException
  {
    CloseableHttpClient client = createHttpClient(url);
    try {
      return makeGetRequest(client, url);
    } finally {
      client.close();
    }
  }

  /**
   * The body is read before the status check so that the error message for a status other than 200
   * includes what the server sent.
   */
  private String makeGetRequest(HttpClient client, String url) throws IOException
  {
    HttpGet request = new HttpGet(url);
    log.debug("Querying url {}", url);
    HttpResponse response = client.execute(request);
    int statusCode = response.getStatusLine().getStatusCode();
    log.debug("Got status code {}", statusCode);
    String responseString = EntityUtils.toString(response.getEntity());
    log.trace("Got response body:\n{}", responseString);
    if (statusCode == HttpURLConnection.HTTP_OK) {
      return responseString;
    }
    throw new IllegalStateException("Invalid response: " + responseString);
  }

  String getReleaseResponse() throws IOException
  {
    if (TEST_RELEASE_VERSION != null) {
      log.debug("Returning test version {}", TEST_RELEASE_VERSION);
      return TEST_RELEASE_VERSION;
    }
    return getResponse(RELEASE_ENDPOINT);
  }

  /**
   * The nightly response must be a JSON object with string version and timestamp fields. The
   * entire release response body is parsed as the stable version.
   */
  private NightlyDto toDto(String nightlyResponse, String releaseResponse) throws ParseException
  {
    JSONObject object = (JSONObject) new JSONParser().parse(nightlyResponse);
    String version = (String) object.get("version");
    String timestamp = (String) object.get("timestamp");
    if (version == null || timestamp == null) {
      throw new IllegalStateException("Invalid response: " + nightlyResponse);
    }
    Version nightlyVersion = new Version(version);
    Version releaseVersion = new Version(releaseResponse);
    return new NightlyDto(nightlyVersion, timestamp, releaseVersion);
  }

  @Nullable
  NightlyDto getLastResponse()
  {
    return lastResponse;
  }

  /**
   * If the URL is malformed, the warning is logged and null proxy settings are passed to the
   * builder.
   */
  private static CloseableHttpClient createHttpClient(String url)
  {
    ProxySettings proxySettings = null;
    try {
      proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(new URL(url));
    } catch (MalformedURLException e) {
      log.warn("Invalid url: {}", url, e);
    }
    return new HttpClientBuilder().withProxySettings(proxySettings).build();
  }

}
