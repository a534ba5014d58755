/*
 * Finds the newest plugin version listed on the JetBrains plugin portal for the running IDE build
 * and keeps it for the life of the instance. getLatestVersion calls loadVersion only while the
 * cached field is null. loadVersion fetches the listing XML with readUrl, gets the version text
 * with XPath in parsePluginVersion, and cuts off everything after the first hyphen. Any failure in
 * that chain is logged and stored as "", which getLatestVersion turns into null. Because "" is not
 * null, a failed load is never tried again on the same instance.
 */
package com.talnolio.javarebel.idea.plugin.update;

import com.intellij.openapi.application.ApplicationInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.update.PluginLatestVersionProvider;

/**
 * Provides the latest plugin version available on the plugin portal.
 */
public class IntellijPluginLatestVersionProvider implements PluginLatestVersionProvider {

    private static final Log log = Log.getInstance(IntellijPluginLatestVersionProvider.class);

    /**
     * null means not loaded yet; "" means the load failed or found no version. volatile makes a
     * stored value visible to other threads.
     */
    private volatile String version = null;

    /**
     * This counts all attempts, including the first one, so 3 means at most two retries and two
     * one-second waits.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Loads the version unless it was already loaded before. After that the same version is returned.
     *
     * @return the latest JRebel version or null if it cannot be loaded (for example internet connection problems or wrong plugin id)
     */
    @Override
    @Nullable
    public String getLatestVersion() {
        if (version == null) {
            version = loadVersion();
        }
        // Returns null for "" or a blank value, so callers only get null or a non-blank version.
        return StringUtils.trimToNull(version);
    }

    private String loadVersion() {
        // Exceptions from readUrl, parsePluginVersion or normalizeVersion all end up in the same
        // catch.
        try {
            String xml = readUrl(getPluginInfo());
            String version = parsePluginVersion(xml);
            log.debug("Latest allowed version from plugin portal: {}", version);
            return normalizeVersion(version);
        } catch (Exception e) {
            log.warn("Version loading failed", e);
            return "";
        }
    }

    private String normalizeVersion(String version) {
        // The split limit is 2 and only part 0 is kept. For example, "1.2.3-beta" gives "1.2.3",
        // and a version with no hyphen is left whole.
        version = version.split("\\-", 2)[0];
        return StringUtils.trimToEmpty(version);
    }

    private URL getPluginInfo() throws MalformedURLException {
        // The build parameter asks the portal for the listing that matches the IDE build running
        // right now.
        final String platformVersion = ApplicationInfo.getInstance().getBuild().asStringWithoutProductCode();
        final String url = "https://plugins.jetbrains.com/plugins/list/?pluginId=JRebelPlugin&build=" + platformVersion;
        return new URL(url);
    }

    private String readUrl(URL url) throws URISyntaxException, IOException, ParseException {
        log.info("Fetching version from {}", url);

        // try-with-resources closes the client once, after the last attempt has returned or
        // thrown.
        try (CloseableHttpClient http = new HttpClientBuilder().build()) {
            for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
                try {
                    return http.execute(
                            new HttpGet(url.toURI()),
                            response -> {
                                // A status other than 200 throws IllegalStateException, which the
                                // catch below does not handle, so it is not retried and leaves
                                // readUrl at once.
                                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                                    throw new IllegalStateException("Plugin version request '" + url + "' failed: " + response);
                                }
                                return EntityUtils.toString(response.getEntity());
                            }
                    );

                } catch (SocketTimeoutException e) {
                    log.warn("Attempt {}/{} failed for {}: {}", attempt, MAX_RETRIES, url, e.getMessage());
                    // On attempt 3 of 3, the timeout is rethrown instead of waiting again.
                    if (attempt >= MAX_RETRIES) {
                        throw e;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        // The interrupt flag is set again before the IOException ends the retries,
                        // so code further up can still see the interrupt.
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted during retry", ie);
                    }
                }
            }
            // Each attempt either returns or throws, or else waits and tries again, and the last
            // one rethrows. So this line can only be reached when MAX_RETRIES is below 1.
            return null;
        }
    }

    @NotNull
    private String parsePluginVersion(@NotNull String xml) {
        String version;
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // As a string, evaluate gives the text of the first matching node in document order,
            // or "" when nothing matches. A "" result later becomes null in getLatestVersion.
            String idea = "/plugin-repository/category/idea-plugin/version/text()";
            Document doc = XmlUtil.loadXmlWithErrors(xml);
            version = xpath.compile(idea).evaluate(doc);
        } catch (IOException | SAXException | XPathException | ParserConfigurationException e) {
            // Parse and XPath errors are wrapped as unchecked exceptions, which loadVersion
            // catches and turns into "".
            throw new IllegalStateException(e);
        }
        return version;
    }
}
