/*
 * Both probes read the Bundle-Version manifest attribute of one of two kernel bundle jars. Each
 * looks in lib first and then at the top of the base directory. resolveFallback checks only for
 * presence.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;

/**
 * Resolves Eclipse Virgo version.
 */
public class VirgoDetector extends ServerDetector {

    private final Collection<ServerInfoSupplier> probes;

    public VirgoDetector() {
        this.probes = Arrays.asList(new ServerInfoSupplier[]{new VirgoExtensionsProbe(this), new VirgoLauncherProbe(this)});
    }

    ServerInfo locateVirgoBundle(String file) {
        // lets check if lib/ dir exists then looks for file from there
        String version;
        // file is a glob such as "org.eclipse.virgo.osgi.launcher*.jar"; when lib holds no match,
        // the same glob is read at the top of the base directory.
        if (getReader().exists(new String[]{"lib", file})) {
            version = getReader().readManifestAttribute("Bundle-Version", "lib", file);
        } else {
            version = getReader().readManifestAttribute("Bundle-Version", file);
        }
        return new ServerInfo(ServerEdition.VIRGO, ServerVersion.parse(version));
    }

    @Override
    public Collection<ServerInfoSupplier> getRuleProviders() {
        return probes;
    }

    @Override
    public ServerInfo resolveFallback(ClasspathEntry reader) {
        // Checks only the top of the base directory, not lib; either jar is enough to report the
        // edition without a version.
        if (reader.exists(new String[]{"org.eclipse.virgo.kernel.equinox.extensions*.jar"})
                || reader.exists(new String[]{"org.eclipse.virgo.osgi.launcher*.jar"})) {
            return new ServerInfo(ServerEdition.VIRGO);
        }
        return null;
    }
}
