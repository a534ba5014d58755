package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;

public class TomEEDetector extends RuleResolver {

    private final Collection<RuleProvider> probes;

    public TomEEDetector() {
        this.probes = Arrays.asList(new RuleProvider[]{new TomEEProbe(this)});
    }

    final RuleMatch locateTomEE() {
        String version = getReader().readManifestAttribute("Implementation-Version", "lib", "tomee-catalina-*.jar");
        // Only the trimmed value is compared. Other versions are passed on untrimmed.
        if (version.trim().equals("4.0.0")) {
            try {
                String catalinaVersion = getReader().readManifestAttribute("Implementation-Version", "lib", "catalina.jar").trim();
                if (catalinaVersion.equals("7.0.27")) {
                    // TomEE 4.0.0 bundled with catalina 7.0.27 is reported as 1.0.0
                    version = "1.0.0";
                }
            } catch (ResourceException e) {
                // ignore
            }
        }
        return new RuleMatch(ServerType.TOMEE, RuleOptions.prefix(version));
    }

    @Override
    public Collection<RuleProvider> getRuleProviders() {
        return probes;
    }

    @Override
    public RuleMatch resolveFallback(FileResourceReader reader) {
        if (reader.exists(new String[]{"lib", "tomee-catalina-*.jar"})) {
            return new RuleMatch(ServerType.TOMEE);
        }
        return null;
    }
}
