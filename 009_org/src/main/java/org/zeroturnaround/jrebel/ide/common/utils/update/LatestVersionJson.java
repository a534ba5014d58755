/*
 * Downloads a JSON version descriptor over HTTP when constructed and answers per-product queries
 * from it. The default constructor fetches from a configurable endpoint through the client's proxy
 * settings, with a 20-second timeout. A failed fetch, a non-200 status, or an unparsable body
 * leaves an empty object, so queries then return null or an empty list. getLatestVersion returns
 * the product's latestVersions entry unless the platform version matches one of its
 * deprecatedVersions entries.
 */
package org.zeroturnaround.jrebel.ide.common.utils.update;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;

public class LatestVersionJson {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(LatestVersionJson.class);
  private static final String LATEST_VERSION_ENDPOINT = "https://update.vendor.example/jrebel/version-info.json";
  private final JSONObject json;

  public LatestVersionJson() {
    this(getConfigurationFile());
  }

  /**
   * Accepts raw JSON text; null text produces an empty object.
   */
  LatestVersionJson(String jsonString) {
    this.json = parseJson(jsonString);
  }

  private JSONObject parseJson(String jsonString) {
    if (jsonString == null) {
      return new JSONObject();
    }
    // JSONValue.parse returns null for malformed text; a top-level array would fail this cast with
    // ClassCastException.
    JSONObject parsed = (JSONObject) JSONValue.parse(jsonString);
    if (parsed == null) {
      return new JSONObject();
    }
    return parsed;
  }

  @Nullable
  public String getLatestVersion(@NotNull Product platform, @NotNull PlatformVersion version) {
    List<String> deprecatedVersionsForMyIDE = getDeprecatedVersions(platform);
    // A deprecated platform yields null, which the caller treats as nothing to announce.
    if (isDeprecated(version, deprecatedVersionsForMyIDE)) {
      return null;
    }
    return getLatestAvailableVersion(platform);
  }

  boolean isDeprecated(@NotNull PlatformVersion version, List<String> deprecatedVersionsForMyIDE) {
    // The copy keeps retainAll from modifying the caller's list; for example, deprecated [a, b]
    // and matchable [b, c] leave [b], so the version is deprecated.
    List<String> versions = new ArrayList<>(deprecatedVersionsForMyIDE);
    versions.retainAll(version.getMatchableVersions());

    return !versions.isEmpty();
  }

  @Nullable
  String getLatestAvailableVersion(@NotNull Product ide) {
    JSONObject versions = (JSONObject) json.get("latestVersions");
    if (versions == null) {
      return null;
    }
    // A missing product key returns null, and a non-string entry throws ClassCastException.
    return (String) versions.get(getProductId(ide));
  }

  @NotNull
  List<String> getDeprecatedVersions(@NotNull Product ide) {
    List<String> result = new ArrayList<>();

    JSONObject versions = (JSONObject) json.get("deprecatedVersions");
    if (versions == null) {
      return result;
    }
    JSONArray ideVersions = (JSONArray) versions.get(getProductId(ide));
    if (ideVersions == null) {
      return result;
    }
    for (Object version : ideVersions) {
      // Each array element must be a string, or the cast throws.
      result.add((String) version);
    }
    return result;
  }

  private String getProductId(Product ide) {
    // Example: INTELLIJ becomes "intellij", the key used in both JSON sections.
    return ide.name().toLowerCase(Locale.US);
  }

  @Nullable
  private static String getConfigurationFile() {
    // The proxy is chosen for the same endpoint URL that the request targets.
    ProxySettings proxy = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(getEndpointUrl());
    try (CloseableHttpClient client = new HttpClientBuilder().withProxySettings(proxy).withTimeout(TimeUnit.SECONDS.toMillis(20)).build()) {
      HttpGet request = new HttpGet(getEndpointUrl().toURI());
      HttpResponse response = client.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      log.trace("Got status code {}", statusCode);
      // Any status other than 200 falls through to null and is never read as JSON.
      if (statusCode == HttpStatus.SC_OK) {
        return EntityUtils.toString(response.getEntity());
      }
    }
    catch (IOException | URISyntaxException e) {
      // I/O and URI errors are logged and produce null, which parseJson turns into an empty
      // object.
      log.warn("Error checking new version available", e);
    }
    return null;
  }

  private static URL getEndpointUrl() {
    try {
      // A configuration property can replace the default endpoint; a malformed value becomes an
      // IllegalStateException that the catch in getConfigurationFile does not handle.
      String url = RebelConf.getString("rebel.ide.test.version_info_url", LATEST_VERSION_ENDPOINT);
      return new URL(url);
    }
    catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }
}
