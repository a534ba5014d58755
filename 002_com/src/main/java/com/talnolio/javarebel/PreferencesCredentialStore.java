/*
 * Stores a username and password per host and port in the preferences under the metadata
 * directory. Both keys share one prefix, with _u for the username and _p for the password.
 * requestCredentials reads them from a snapshot, authenticate writes both in one transaction, and
 * authenticateAnonymously removes both in one transaction.
 */
package com.talnolio.javarebel;

import java.net.PasswordAuthentication;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;

public class PreferencesCredentialStore
        implements CredentialProvider, AuthenticationHandler {

    /**
     * An empty or absent username yields null; a stored username with no password yields an empty
     * password.
     */
    @Override
    public PasswordAuthentication requestCredentials(
            com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host) {
        PreferencesSnapshot preferences = preferences().snapshot();
        String username = preferences.get(usernameKey(host), "");
        if (username.isEmpty()) {
            return null;
        } else {
            String password = preferences.get(passwordKey(host), "");
            return new PasswordAuthentication(username, password.toCharArray());
        }
    }

    @Override
    public void authenticate(
            com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host,
            PasswordAuthentication auth) {
        PreferencesTransaction tx = new PreferencesTransaction()
                .put(usernameKey(host), auth.getUserName())
                .put(passwordKey(host), new String(auth.getPassword()));
        preferences().run(tx);
    }

    @Override
    public void authenticateAnonymously(
            com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host) {
        PreferencesTransaction tx = new PreferencesTransaction()
                .remove(usernameKey(host))
                .remove(passwordKey(host));
        preferences().run(tx);
    }

    private String usernameKey(
            com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host) {
        return keyPrefix(host) + "_u";
    }

    private String passwordKey(
            com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host) {
        return keyPrefix(host) + "_p";
    }

    /**
     * Example: host a.example on port 8080 gives prefix auth_a.example:8080, so keys
     * auth_a.example:8080_u and auth_a.example:8080_p; each port of a host has its own entry.
     */
    private String keyPrefix(
            com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpHost host) {
        return String.format("auth_%s:%d", host.getHostName(), host.getPort());
    }

    /**
     * Fetched from the factory on each call, not held in a field.
     */
    private static Preferences preferences() {
        return PreferencesFactory.getInstance(MetadataDirectory.getMetadataDir());
    }

}
