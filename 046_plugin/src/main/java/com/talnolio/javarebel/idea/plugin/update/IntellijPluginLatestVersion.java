/*
 * Looks up the newest version of the JRebel plugin that the JetBrains plugin repository offers for
 * the running IDE build. The version is fetched once and cached. get() loads the repository XML
 * over HTTP and reads the version with XPath. It then strips any hyphen suffix and stores the
 * result. Any failure is logged and cached as an empty string. get() then returns null, and the
 * lookup is not retried.
 */
package com.talnolio.javarebel.idea.plugin.update;

import com.intellij.openapi.application.ApplicationInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.common.xml.XmlUtil;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class IntellijPluginLatestVersion {
    private static final Log log = Log.getInstance(IntellijPluginLatestVersion.class);
    private static final IntellijPluginLatestVersion INSTANCE = new IntellijPluginLatestVersion();
    private final AtomicReference<String> version = new AtomicReference<String>();


    public static String get() {
        return INSTANCE.getVersion();
    }

    String getVersion() {
        // Only null triggers a load; a cached empty string from an earlier failure still counts as
        // loaded.
        if (version.get() == null) {
            version.set(loadVersion());
        }
        // An empty or blank cached value becomes null for callers.
        return StringUtils.trimToNull(version.get());
    }

    private String loadVersion() {
        try {
            final String xml = readUrl(getPluginInfo());
            final String version = parsePluginVersion(xml);
            return normalizeVersion(version);
        } catch (Exception e) {
            log.warn("Version loading failed", e);
            return "";
        }
    }

    /**
     * Transform value to version string
     *
     * @return version without postfixes
     */
    private String normalizeVersion(String version) {
        // Keeps the text before the first hyphen. Example: "2023.1.0-beta-2" yields "2023.1.0".
        version = version.split("\\-", 2)[0];
        return StringUtils.trimToEmpty(version);
    }

    private URL getPluginInfo() throws MalformedURLException {
        // Passes the IDE's baseline build number so the repository lists plugin versions
        // compatible with it.
        final int buildId = ApplicationInfo.getInstance().getBuild().getBaselineVersion();
        final String url = String.format("https://plugins.jetbrains.com/plugins/list/?pluginId=%s&build=%d", "JRebelPlugin", buildId);
        return new URL(url);
    }

    private String readUrl(final URL url) throws URISyntaxException, IOException {
        final ProxySettings proxy = JRebelClientAdapter.getInstance().getClientSettings().getProxyFor(url);
        // Uses the proxy configured in the JRebel client settings for this URL and a 10-second
        // timeout.
        final CloseableHttpClient http = new HttpClientBuilder().withTimeout(TimeUnit.SECONDS.toMillis(10)).withProxySettings(proxy).build();
        final CloseableHttpResponse response = http.execute(new HttpGet(url.toURI()));
        if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
            // Any status other than 200 becomes an exception, which loadVersion catches and logs.
            throw new IllegalStateException("Plugin version request '" + url + "' failed: " + response);
        }
        return EntityUtils.toString(response.getEntity());
    }

    @NotNull
    private String parsePluginVersion(@NotNull final String xml) {
        String s;
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            String query = "/plugin-repository/category/idea-plugin/version/text()";
            Document doc = XmlUtil.loadXmlWithErrors(xml);
            // XPath string evaluation returns the text of the first matching node, or an empty
            // string when nothing matches. That empty string ends up as null from get().
            s = xpath.compile(query).evaluate(doc);
        } catch (IOException | SAXException | XPathException | ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
        return s;
    }
}
