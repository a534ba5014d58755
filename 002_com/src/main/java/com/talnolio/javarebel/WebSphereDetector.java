/*
 * Detects ServerEdition.WAS from properties/version/WAS.product under the base directory, through
 * one WebSphereProbe; resolveFallback reports the edition without a version when that file exists.
 */
package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebSphereDetector extends ServerDetector {

    private final Collection<ServerInfoSupplier> probes = Collections.singletonList(new WebSphereProbe(this));

    final ServerInfo locateWebSphere() {
        return new ServerInfo(ServerEdition.WAS, readWasVersion());
    }

    @Override
    public Collection<ServerInfoSupplier> getRuleProviders() {
        return probes;
    }

    @Override
    public ServerInfo resolveFallback(ClasspathEntry reader) {
        if (reader.exists(new String[]{"properties", "version", "WAS.product"})) {
            return new ServerInfo(ServerEdition.WAS);
        }
        return null;
    }

    private ServerVersion readWasVersion() {
        try {
            String text = getReader().readText("properties", "version", "WAS.product");
            Matcher m = Pattern.compile(".*<version>([^<]+)</version>.*").matcher(text.replaceAll("[\r\n\t]", ""));
            if (m.matches()) {
                return new ServerVersion(m.group(1));
            }
            throw new VersionReadException("WAS.product does not contain version: \n" + text);
        } catch (Exception e) {
            throw new VersionReadException("Failed to read properties/version/WAS.product");
        }
    }
}
