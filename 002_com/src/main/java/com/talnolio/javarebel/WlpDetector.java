/*
 * Detects ServerEdition.WLP from the com.ibm.websphere.productVersion property in
 * lib/versions/WebSphereApplicationServer.properties, through one WlpProbe; there is no
 * presence-only fallback.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;

public class WlpDetector extends ServerDetector {
    private static final String VERSION_PROPERTY = "com.ibm.websphere.productVersion";
    private static final String PROPERTIES_FILE = "WebSphereApplicationServer.properties";

    private final Collection<ServerInfoSupplier> probes;

    public WlpDetector() {
        this.probes = Collections.singletonList(new WlpProbe(this));
    }

    @Override
    public Collection<ServerInfoSupplier> getRuleProviders() {
        return probes;
    }

    @Override
    public ServerInfo resolveFallback(ClasspathEntry reader) {
        return null;
    }

    final ServerInfo locateWlp() {
        String version = getReader().readProperty(VERSION_PROPERTY, new String[]{"lib", "versions", PROPERTIES_FILE});
        // The literal text "null" counts as no version, so the probe returns null instead of a
        // ServerInfo.
        if (!version.equals("null")) {
            return new ServerInfo(ServerEdition.WLP, new ServerVersion(version));
        }

        return null;
    }
}
