/*
 * Daemon thread that, unless configuration disables the update check, fetches a version text over
 * HTTP once and passes it to a VersionFileWriter. A response other than 200 yields null, which the
 * writer ignores. run catches everything: I/O failures are logged as connection failures and any
 * other Throwable as an error, so the thread ends quietly.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProxySelector;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ParseException;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpResponse;
import com.talnolio.javarebel.conf.ConfigKeys;

public class UpdateNotifierThread extends Thread implements ConfigKeys {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  private final VersionHandler versionHandler;

  public UpdateNotifierThread() {
    super("rebel-update-notifier-thread");
    this.setDaemon(true);
    this.versionHandler = new VersionFileWriter();
    // Attach context class loader sans references to application.
    this.setContextClassLoader(new NotifierClassLoader(this, null));
    ProxySelector.getDefault();
  }

  @Override
  public void run() {
    try {
      if (PluginConfig.isDisableVersionUpdateCheck()) {
        return;
      }
      String url = "https://update.example/jrebel/jrebel-stable-version.txt";
      String response = fetchText(url);
      // The raw response, which may be null, is logged before it is handed on.
      log.log("Server response: '" + response + "'.");
      versionHandler.onVersion(response);
    } catch (IOException e) {
      log.log("Connection failed: " + e.getMessage());
    } catch (Throwable e) {
      log.error(e);
    }
  }

  private String fetchText(String uri) throws IOException, ParseException {
    // A new client is built for each fetch and closed by try-with-resources after the response
    // handler has run.
    try (com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient httpClient = createHttpClient()) {
      return httpClient.execute(new HttpGet(uri), this::extractBody);
    }
  }

  private String extractBody(ClassicHttpResponse response) throws IOException {
    try {
      if (response.getCode() != HttpURLConnection.HTTP_OK) {
        log.info("HTTP GET failed with: {} {}", response.getCode(), response.getReasonPhrase());
        return null;
      }
      // Wrapping ParseException lets run report problems parsing the body as connection failures.
      return com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.EntityUtils.toString(response.getEntity()).trim();
    } catch (ParseException e) {
      throw new IOException(e);
    }
  }

  private com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.classic.CloseableHttpClient createHttpClient() {
    // When rebel.http.suppress-user-agent-version is true, the user agent carries unknown instead
    // of the specification version.
    String version =
        ConfigProperties.getBoolean("rebel.http.suppress-user-agent-version", false)
            ? "unknown"
            : PluginConfig.getSpecificationVersion();
    return HttpClientFactory
        .createClient(5000, new ProxySelector2(ProxyManager.getGenericProxy()))
        .setUserAgent(String.format("JRebel Core (%s)", version))
        .build();
  }
}
