/*
 * Reads and writes an HTTP proxy host and port, stored in the metadata-directory preferences and
 * keyed per proxy destination. connect ignores the URI and looks the proxy up fresh on every call.
 * writeProxy replaces or clears the stored entries in a single transaction.
 */
package com.talnolio.javarebel;

import java.net.PasswordAuthentication;
import java.net.URI;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class PreferencesProxyProvider2 implements UriConnectionFactory {
    private final ProxyDestination scheme;

    public PreferencesProxyProvider2(ProxyDestination scheme) {
        this.scheme = scheme;
    }

    @Override
    public HttpHost connect(URI uri) {
        return readProxy(scheme);
    }

    /**
     * Never supplies credentials; always returns null.
     */
    @Override
    public PasswordAuthentication requestCredentials(HttpHost url) {
        return null;
    }

    private static HttpHost readProxy(ProxyDestination scheme) {
        PreferencesSnapshot snapshot = getPreferences().snapshot();
        String host = snapshot.get(ProxyProperty.HOST.propertyName(scheme));
        // A missing port defaults to -1. That, like a missing host, makes the method return null,
        // meaning no proxy is configured.
        int port = (int) snapshot.getLong(ProxyProperty.PORT.propertyName(scheme), -1);
        if (host == null || port == -1) {
            return null;
        }
        return new HttpHost(host, port);
    }

    public static void writeProxy(HttpHost proxy, ProxyDestination target) {
        PreferencesTransaction t = new PreferencesTransaction();
        if (proxy != null) {
            t.put(ProxyProperty.HOST.propertyName(target), proxy.getHostName());
            t.putLong(ProxyProperty.PORT.propertyName(target), proxy.getPort());
        } else {
            t.remove(ProxyProperty.HOST.propertyName(target));
            t.remove(ProxyProperty.PORT.propertyName(target));
        }
        // The stored user and password for the target are always cleared, so old credentials never
        // outlive a proxy change or removal.
        t.remove(String.format("http.%s.proxyUser", target.value));
        t.remove(String.format("http.%s.proxyPassword", target.value));
        // Nothing is written to the preferences until the transaction runs here.
        getPreferences().run(t);
    }

    private static Preferences getPreferences() {
        return PreferencesFactory.getInstance(MetadataDirectory.getMetadataDir());
    }

    @Override
    public String toString() {
        return "PreferencesProxyProvider - " + scheme + " : " + readProxy(scheme);
    }
}
