package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebSphereDetector extends RuleResolver {

    private final Collection<RuleProvider> probes = Collections.singletonList(new WebSphereProbe(this));

    final RuleMatch locateWebSphere() {
        return new RuleMatch(ServerType.WAS, readWasVersion());
    }

    @Override
    public Collection<RuleProvider> getRuleProviders() {
        return probes;
    }

    @Override
    public RuleMatch resolveFallback(FileResourceReader reader) {
        // The file is enough for a match without a version.
        if (reader.exists(new String[]{"properties", "version", "WAS.product"})) {
            return new RuleMatch(ServerType.WAS);
        }
        return null;
    }

    private RuleOptions readWasVersion() {
        try {
            String text = getReader().readText("properties", "version", "WAS.product");
            Matcher m = Pattern.compile(".*<version>([^<]+)</version>.*").matcher(text.replaceAll("[\r\n\t]", ""));
            if (m.matches()) {
                return new RuleOptions(m.group(1));
            }
            throw new ResourceException("WAS.product does not contain version: \n" + text);
        } catch (Exception e) {
            throw new ResourceException("Failed to read properties/version/WAS.product");
        }
    }
}
