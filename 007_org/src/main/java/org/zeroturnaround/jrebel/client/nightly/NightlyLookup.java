/*
 * Fetches a nightly build descriptor (JSON with "version" and "timestamp") and a stable release
 * version string over HTTP on a background daemon thread, and combines them into a NightlyDto.
 * Callers pass a listener to refresh. While a lookup is in flight, further refreshes only add
 * their listener to the waiting list. When the task ends, each queued listener gets gotResponse or
 * gotError, then the list is cleared and the running flag reset. The outcome is also cached for
 * getLastResponse, as null after a failure.
 */
package org.zeroturnaround.jrebel.client.nightly;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.bundled.org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.zeroturnaround.bundled.org.apache.http.HttpResponse;
import org.zeroturnaround.bundled.org.apache.http.client.HttpClient;
import org.zeroturnaround.bundled.org.apache.http.client.methods.HttpGet;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.bundled.org.apache.http.util.EntityUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Class that queries JRebel website to check for new updates.
 *
 */
class NightlyLookup {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(NightlyLookup.class);

	private static final String NIGHTLY_ENDPOINT = "http://updates.example/jrebel/nightly-version.json";
	/**
	 * Read once at class load; when set, its value replaces the body of the release endpoint, so
	 * that request is skipped.
	 */
	private static final String TEST_RELEASE_VERSION = RebelConf.getString("rebel.ide.test.nightly-switch.update_site_version" , null);
	private static final String RELEASE_ENDPOINT = "http://updates.example/jrebel/jrebel-stable-version.txt";

	private final List<NightlyLookupListener> listeners = new ArrayList<NightlyLookupListener>();
	private final ExecutorService executor;
	/**
	 * Guarded by the object monitor, since refresh, stopSuccess and stopError are all
	 * synchronized; it stays true from submit until a stop method's finally block.
	 */
	private boolean lookupRunning = false;
	/**
	 * Volatile because it is written on the executor thread and read by getLastResponse without
	 * locking.
	 */
	private volatile NightlyDto lastResponse;

	NightlyLookup() {
		BasicThreadFactory factory = new BasicThreadFactory.Builder()
			.namingPattern("rebel-nightly-lookup-%d")
			.daemon(true)
			.build();
		// A single thread runs queued tasks one after another, and the daemon flag keeps it from
		// holding the JVM open.
		executor = Executors.newSingleThreadExecutor(factory);
	}

	synchronized void refresh(@NotNull NightlyLookupListener listener) {
		listeners.add(listener);
		if (!lookupRunning) {
			lookupRunning = true;

			executor.submit(new Runnable() {
				@Override
				public void run() {
					try {
						NightlyDto dto = queryEndPointAndGetDto();
						// Assigned before listeners are notified, so a listener calling
						// getLastResponse sees this result.
						lastResponse = dto;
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

	private synchronized void stopSuccess(NightlyDto dto) {
		try {
			for (NightlyLookupListener listener : listeners) {
				listener.gotResponse(dto);
			}
		} finally {
			lookupRunning = false;
			listeners.clear();
		}
	}

	private synchronized void stopError() {
		try {
			for (NightlyLookupListener listener : listeners) {
				listener.gotError();
			}
		} finally {
			lookupRunning = false;
			listeners.clear();
		}
	}

	NightlyDto queryEndPointAndGetDto() throws Exception {
		String nightlyResponse = getNightlyResponse();
		// Runs only after the nightly request succeeds; any failure there skips the release query.
		String releaseResponse = getReleaseResponse();
		NightlyDto dto = toDto(nightlyResponse, releaseResponse);
		log.debug("Server responded with dto: {}", dto);
		return dto;
	}

	String getNightlyResponse() throws IOException {
		return getResponse(NIGHTLY_ENDPOINT);
	}

	private String getResponse(String url) throws IOException {
		CloseableHttpClient httpClient = createHttpClient(url);
		try {
			return makeGetRequest(httpClient, url);
		} finally {
			// Closes the client whether the request returned or threw.
			httpClient.close();
		}
	}

	private String makeGetRequest(HttpClient httpClient, String url) throws IOException {
		HttpGet httpGet = new HttpGet(url);

		log.debug("Querying url {}", url);
		HttpResponse response = httpClient.execute(httpGet);
		int statusCode = response.getStatusLine().getStatusCode();
		log.debug("Got status code {}", statusCode);
		// The body is read before the status check, so a non-200 body becomes the exception
		// message.
		String responseString = EntityUtils.toString(response.getEntity());
		log.trace("Got response body:\n{}", responseString);

		if (statusCode == 200) {
			return responseString;
		} else {
			throw new IllegalStateException("Invalid response: " + responseString);
		}
	}

	String getReleaseResponse() throws IOException {
		if (TEST_RELEASE_VERSION != null) {
			log.debug("Returning test version {}", TEST_RELEASE_VERSION);
			return TEST_RELEASE_VERSION;
		}
		return getResponse(RELEASE_ENDPOINT);
	}

	private NightlyDto toDto(String nightlyResponse, String releaseResponse) throws ParseException {
		JSONObject object = (JSONObject) new JSONParser().parse(nightlyResponse);
		String version = (String) object.get("version");
		String timestamp = (String) object.get("timestamp");

		// Both keys must hold strings; a missing key ends in the exception below, while a
		// non-string value fails the casts above.
		if (version != null && timestamp != null) {
			Version nightlyVersion = new Version(version);
			Version releaseVersion = new Version(releaseResponse);
			return new NightlyDto(
				nightlyVersion,
				timestamp,
				releaseVersion
			);
		} else {
			throw new IllegalStateException("Invalid response: " + nightlyResponse);
		}
	}

	@Nullable
	NightlyDto getLastResponse() {
		return lastResponse;
	}

	private static CloseableHttpClient createHttpClient(String url) {
		ProxySettings proxySettings = null;
		try {
			proxySettings = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(new URL(url));
		} catch (MalformedURLException e) {
			// A malformed URL is only logged, and the builder then receives null proxy settings.
			log.warn("Invalid url: {}", url, e);
		}
		return new HttpClientBuilder().withProxySettings(proxySettings).build();
	}
}
