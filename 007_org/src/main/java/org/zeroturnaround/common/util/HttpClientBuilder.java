/*
 * Wraps the bundled Apache HttpClient builder to produce clients with a product-specific
 * User-Agent, connect and socket timeouts, an optional proxy with credentials, and a chosen SSL
 * socket factory. Settings accumulate in a RequestConfig builder and in the wrapped builder. They
 * take effect only when build or buildSecure is called, so every with... call must come first. The
 * User-Agent is computed from the client settings once and kept in a static field for later
 * instances. build uses the library's default SSL factory, while buildSecure restricts TLS
 * protocol versions over a custom socket factory.
 */
package org.zeroturnaround.common.util;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.bundled.org.apache.http.HttpHost;
import org.zeroturnaround.bundled.org.apache.http.auth.AuthScope;
import org.zeroturnaround.bundled.org.apache.http.auth.Credentials;
import org.zeroturnaround.bundled.org.apache.http.auth.NTCredentials;
import org.zeroturnaround.bundled.org.apache.http.auth.UsernamePasswordCredentials;
import org.zeroturnaround.bundled.org.apache.http.client.CredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.client.config.RequestConfig;
import org.zeroturnaround.bundled.org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.TrustStrategy;
import org.zeroturnaround.bundled.org.apache.http.conn.ssl.X509HostnameVerifier;
import org.zeroturnaround.bundled.org.apache.http.impl.client.BasicCredentialsProvider;
import org.zeroturnaround.bundled.org.apache.http.impl.client.CloseableHttpClient;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.apache.HttpsSocketFactoryLock;
import org.zeroturnaround.http.standard.ZTAllowAllHostVerifier;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;

/**
 * Builds a CloseableHttpClient and customizes its behaviour.
 */
public final class HttpClientBuilder {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(HttpClientBuilder.class);

    /**
     * Initialised when the instance is created, so the User-Agent is already set before the
     * constructor body runs.
     */
    private final org.zeroturnaround.bundled.org.apache.http.impl.client.HttpClientBuilder builder =
        org.zeroturnaround.bundled.org.apache.http.impl.client.HttpClientBuilder.create().setUserAgent(getUserAgent());
    private final RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();

    /**
     * Shared across instances; once it is built, later changes to the client settings no longer
     * alter the User-Agent.
     */
    private static String userAgent;

    /**
     * Defaults to a one minute connect and socket timeout.
     */
    public HttpClientBuilder() {
        // One minute is 60000 ms, applied to both the connect and the socket timeout.
        withTimeout(TimeUnit.MINUTES.toMillis(1));
    }

    private String getUserAgent() {
        if (userAgent == null) {
            userAgent = makeUserAgentName();
        }
        return userAgent;
    }

    /**
     * Produces product/version, for example JRebel-for-Eclipse/unknown when the IDE plugin version
     * is null.
     */
    private String makeUserAgentName() {
        JRebelClientSettings setting = JRebelClientAdapter.getInstance().getClientSettings();
        String productName = getProductName(setting.getProduct());
        String pluginVersion = StringUtils.defaultString(setting.getIdePluginVersion(), "unknown");
        return String.format("%s/%s", productName, pluginVersion);
    }

    /**
     * Products without a case here fall through to the standalone name.
     */
    private static String getProductName(JRebelClientSettings.Product product) {
        switch (product) {
            case ECLIPSE:
                return "JRebel-for-Eclipse";
            case INTELLIJ:
                return "JRebel-for-IntelliJ";
            case NETBEANS:
                return "JRebel-for-NetBeans";
            case JDEVELOPER:
                return "JRebel-for-JDeveloper";
        }
        return "JRebel-for-Standalone";
    }

    /**
     * Sets up proxy if given proxySettings are not null
     */
    public HttpClientBuilder withProxySettings(@Nullable ProxySettings proxySettings) {
        // A null argument leaves the builder unchanged, so callers can pass optional settings
        // directly.
        if (proxySettings == null) {
            log.trace("proxySettings are null");
            return this;
        }
        try {
            log.trace("Setting up proxy with {}", proxySettings);
            HttpHost proxy = new HttpHost(proxySettings.proxyHost, proxySettings.proxyPort);
            requestConfigBuilder.setProxy(proxy);

            // Credentials are registered only when a user name is set, and they are scoped to
            // exactly the proxy host and port.
            if (proxySettings.proxyUser != null) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(proxySettings.proxyHost, proxySettings.proxyPort), makeProxyCredentials(proxySettings.proxyUser, proxySettings.proxyPassword));
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }
        } catch (Exception t) {
            // Any failure is logged and the builder is returned as it is; a proxy set before the
            // failure stays in the request config.
            log.warn("Got exception when setting up proxy", t);
        }
        return this;
    }

    /**
     * Create credentials for a proxy.
     * Take into consideration http.auth.preference system property and detect if NTCredentials should be used.
     */
    public static Credentials makeProxyCredentials(String name, String password) {
        Credentials result;
        // The NTLM branch is chosen only when this JVM property equals NTLM, ignoring case; any
        // other or missing value gives basic user name and password credentials.
        String scheme = System.getProperty("http.auth.preference");
        log.info("MakeProxyCredentials for scheme:" + (StringUtils.isBlank(scheme) ? "DEFAULT" : scheme));

        if ("NTLM".equalsIgnoreCase(scheme)) {
            String domainName = System.getenv("USERDOMAIN");
            String workstationName = System.getenv("COMPUTERNAME");
            // Missing USERDOMAIN or COMPUTERNAME variables become empty strings rather than null.
            result = new NTCredentials(name, password, (workstationName == null) ? "" : workstationName, (domainName == null) ? "" : domainName);
            log.info("Generated NTLM proxy credentials : name={}, pass={}, domain={}, workstation={}", nullSafeName(name), maskedPassword(password), nullSafeName(domainName), nullSafeName(workstationName));
        } else {
            result = new UsernamePasswordCredentials(name, password);
            log.info("Generated proxy credentials : name={}, pass={}", nullSafeName(name), maskedPassword(password));
        }

        return result;
    }

    private static String nullSafeName(String name) {
        return name == null ? "<NONE>" : name;
    }

    // Keeps the password itself out of the log
    private static String maskedPassword(String password) {
        return password == null ? "<NONE>" : "****";
    }

    /**
     * Sets the same value, in milliseconds, for connecting and for waiting on socket data.
     */
    public HttpClientBuilder withTimeout(int timeout) {
        requestConfigBuilder.setConnectTimeout(timeout).setSocketTimeout(timeout);
        return this;
    }

    public HttpClientBuilder withTimeout(long timeout) {
        // The plain cast keeps only the low 32 bits, so only values within int range pass through
        // unchanged.
        return withTimeout((int)timeout);
    }

    /**
     * Creates client which verifies ssl-certificates and host names against the platform's trust store.
     */
    public CloseableHttpClient build() {
        // The request config is built from everything set so far, so timeouts or a proxy set after
        // this call do not affect the returned client.
        return this.builder
                .setDefaultRequestConfig(requestConfigBuilder.build())
                .setSSLSocketFactory(SSLConnectionSocketFactory.getSocketFactory())
                .build();
    }

    /**
     * Creates client which verifies ssl-certificate.
     */
    public CloseableHttpClient buildSecure() {
        // When createSslSocketFactory fails it returns null, and that null is what gets passed as
        // the SSL socket factory.
        return this.builder
                .setDefaultRequestConfig(requestConfigBuilder.build())
                .setSSLSocketFactory(createSslSocketFactory())
                .build();
    }

    private static LayeredConnectionSocketFactory createUnsecureSslSocketFactory() {
        TrustStrategy trustStrategy = (chain, type) -> true; // all are trusted now

        try {
            return HttpsSocketFactoryLock.getFactory(trustStrategy, ZTAllowAllHostVerifier.INSTANCE, null);
        } catch (Exception e) {
            log.warn("SocketFactory creation failed", e);
            return null;
        }
    }

    private static LayeredConnectionSocketFactory createSslSocketFactory() {
        try {
            X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
            // Handshakes are limited to TLS 1.2, 1.1 or 1.0. Null cipher suites leave the defaults
            // in place, and host names are matched by browser-compatible rules.
            String[] supportedProtocols = {"TLSv1.2", "TLSv1.1", "TLSv1"};

            return new SSLConnectionSocketFactory(new TLSSocketConnectionFactory(), supportedProtocols, null, hostnameVerifier);
        } catch (Exception e) {
            // Any construction error is logged and reported to the caller as null.
            log.warn("SocketFactory creation failed", e);
            return null;
        }
    }
}
