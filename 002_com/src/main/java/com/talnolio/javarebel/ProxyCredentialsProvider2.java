/*
 * Supplies proxy credentials to the HTTP client. For each auth scope it looks up a
 * PasswordAuthentication for the scope's host and port, first in the PreferencesCredentialStore
 * and then through the UriConnectionFactory. When an entry is found it is stored in the shared map
 * under its HttpHost and turned into NTLM or username/password credentials. When nothing is found
 * the result is null.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.AuthScope;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.Credentials;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.CredentialsProvider;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.NTCredentials;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext;
import java.net.PasswordAuthentication;
import java.util.Map;

class ProxyCredentialsProvider2 implements CredentialsProvider {
    final UriConnectionFactory fallback;
    /**
     * Raw map shared with the creator; each successful lookup puts or replaces the entry for its
     * HttpHost, and nothing here removes entries.
     */
    final Map credentials;
    final PreferencesCredentialStore primary;

    ProxyCredentialsProvider2(UriConnectionFactory fallback, Map credentials, PreferencesCredentialStore primary) {
        this.fallback = fallback;
        this.credentials = credentials;
        this.primary = primary;
    }

    @Override
    public Credentials getCredentials(AuthScope authScope, HttpContext context) {
        HttpClientFactory.LOG.debug("ProxyProvider {} for authScope {}", this.fallback, authScope);
        // Only the host name and port go into the key, so scopes that differ only in realm or
        // scheme name share one lookup and one map entry.
        HttpHost host = new HttpHost(authScope.getHost(), authScope.getPort());
        PasswordAuthentication authentication = this.lookupCredentials(host);
        if (authentication == null) {
            return null;
        } else {
            this.credentials.put(host, authentication);
            // Logs the user name and only whether the password is non-empty, not its characters.
            HttpClientFactory.LOG.debug("CredentialsProvider with PasswordAuthentication: {}:{}", authentication.getUserName(), authentication.getPassword().length > 0);
            // The comparison with "NTLM" is exact and case-sensitive. Any other scheme name gives
            // username/password credentials.
            return "NTLM".equals(authScope.getSchemeName()) ? this.toNtlmCredentials(authentication) : new UsernamePasswordCredentials(authentication.getUserName(), authentication.getPassword());
        }
    }

    private Credentials toNtlmCredentials(PasswordAuthentication authentication) {
        if (authentication.getUserName() != null && authentication.getPassword() != null) {
            String username = authentication.getUserName();
            int sdx = username.indexOf('\\');
            if (sdx != -1) {
                String domain = username.substring(0, sdx);
                username = username.substring(sdx + 1);
                return new NTCredentials(username, authentication.getPassword(), null, domain);
            } else {
                return new NTCredentials(username, authentication.getPassword(), null, null);
            }
        } else {
            HttpClientFactory.LOG.error("ntlm auth error", new IllegalArgumentException("username or password is null"));
            return null;
        }
    }

    /**
     * The primary store wins whenever it returns non-null; the fallback is asked only when the
     * primary store returns null.
     */
    private PasswordAuthentication lookupCredentials(HttpHost host) {
        PasswordAuthentication credentials = this.primary.requestCredentials(host);
        return credentials != null ? credentials : this.fallback.requestCredentials(host);
    }
}
