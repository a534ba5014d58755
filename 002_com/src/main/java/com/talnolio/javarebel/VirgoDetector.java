package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;

/**
 * Resolves Eclipse Virgo version.
 */
public class VirgoDetector extends RuleResolver {

    /**
     * The extensions bundle is tried before the launcher bundle.
     */
    private final Collection<RuleProvider> probes;

    public VirgoDetector() {
        this.probes = Arrays.asList(new RuleProvider[]{new VirgoExtensionsProbe(this), new VirgoLauncherProbe(this)});
    }

    /**
     * The file may be a wildcard pattern. A file under lib/ is preferred over the same pattern in
     * the base directory.
     */
    RuleMatch locateVirgoBundle(String file) {
        // lets check if lib/ dir exists then looks for file from there
        String version;
        if (getReader().exists(new String[]{"lib", file})) {
            version = getReader().readManifestAttribute("Bundle-Version", "lib", file);
        } else {
            version = getReader().readManifestAttribute("Bundle-Version", file);
        }
        return new RuleMatch(ServerType.VIRGO, RuleOptions.prefix(version));
    }

    @Override
    public Collection<RuleProvider> getRuleProviders() {
        return probes;
    }

    @Override
    public RuleMatch resolveFallback(FileResourceReader reader) {
        if (reader.exists(new String[]{"org.eclipse.virgo.kernel.equinox.extensions*.jar"})
                || reader.exists(new String[]{"org.eclipse.virgo.osgi.launcher*.jar"})) {
            return new RuleMatch(ServerType.VIRGO);
        }
        return null;
    }
}
