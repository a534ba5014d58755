/*
 * Adds persistence and an IDE proxy source to SelectorProxyProvider. The chosen ProxyType is
 * stored under the key http.preferredProxyType, by its enum name, in the preferences for the
 * preferred metadata directory. It is read back by name through ProxyType.getProxyType.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelFileLayout;

import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.ProxyType;
import org.zeroturnaround.http.proxy.SelectorProxyProvider;
import org.zeroturnaround.http.standard.HttpProxyHolder;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * Implements SelectorProxyProvider, using the Preferences API to save the users preferred proxy type.
 * The IDE proxy provider is taken from the HttpProxyHolder.
 */
public final class PreferredProxyProvider extends SelectorProxyProvider {
    
    /**
     * The licensing group URL goes to the superclass unchanged.
     */
    public PreferredProxyProvider(String licensingGroupUrl) {
        super(licensingGroupUrl);
    }
    
    @Override
    public void savePreferred(ProxyType preferredProxyType) {
        // Fetches the preferences for the current metadata directory on every call, so a changed
        // directory takes effect on the next save or read.
        PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir())
                .put("http.preferredProxyType", preferredProxyType.name());
    }
    
    @Override
    public ProxyType readPreferred() {
        String name = PreferencesFactory.getInstance(RebelFileLayout.getPreferredMetaDataDir())
                .get("http.preferredProxyType");
        return ProxyType.getProxyType(name);
    }
    
    @Override
    public ProxyProvider getIdeProxyProvider() {
        return HttpProxyHolder.getInstance().getProxy();
    }
}
