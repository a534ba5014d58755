package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;

/**
 * Detects tcServer from a jar matched by lib/tcServer*.jar.
 */
public class TcServerDetector extends RuleResolver {

    private final Collection<RuleProvider> probes;

    public TcServerDetector() {
        this.probes = Arrays.asList(new RuleProvider[]{new TcServerProbe(this)});
    }

    final RuleMatch locateTcServer() {
        // The version is the tc-runtime property from versions.properties, read through the
        // matched tcServer jar.
        String version = getReader().readJarProperty("versions.properties", "tc-runtime", new String[]{"lib", "tcServer*.jar"});
        return new RuleMatch(ServerType.TCSERVER, RuleOptions.prefix(version));
    }

    @Override
    public Collection<RuleProvider> getRuleProviders() {
        return probes;
    }

    @Override
    public RuleMatch resolveFallback(FileResourceReader reader) {
        if (reader.exists(new String[]{"lib", "tcServer*.jar"})) {
            return new RuleMatch(ServerType.TCSERVER);
        }
        return null;
    }
}
