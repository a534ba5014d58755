/*
 * Detects ServerEdition.TOMEE through one TomEEProbe, which reads Implementation-Version from the
 * manifest of lib/tomee-catalina-*.jar. resolveFallback reports the edition without a version when
 * that jar exists, and null otherwise.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;

public class TomEEDetector extends ServerDetector {

    private final Collection<ServerInfoSupplier> probes;

    public TomEEDetector() {
        this.probes = Arrays.asList(new ServerInfoSupplier[]{new TomEEProbe(this)});
    }

    final ServerInfo locateTomEE() {
        String version = getReader().readManifestAttribute("Implementation-Version", "lib", "tomee-catalina-*.jar");
        // Only a trimmed value of exactly "4.0.0" starts the second read of lib/catalina.jar. A
        // catalina value of "7.0.27 " trims to "7.0.27" and changes the result. Any other catalina
        // version, or a failed read, keeps the original value.
        if (version.trim().equals("4.0.0")) {
            try {
                String catalinaVersion = getReader().readManifestAttribute("Implementation-Version", "lib", "catalina.jar").trim();
                if (catalinaVersion.equals("7.0.27")) {
                    // TomEE 4.0.0 bundled with catalina 7.0.27 is reported as 1.0.0
                    version = "1.0.0";
                }
            } catch (VersionReadException e) {
                // ignore
            }
        }
        return new ServerInfo(ServerEdition.TOMEE, ServerVersion.parse(version));
    }

    @Override
    public Collection<ServerInfoSupplier> getRuleProviders() {
        return probes;
    }

    @Override
    public ServerInfo resolveFallback(ClasspathEntry reader) {
        if (reader.exists(new String[]{"lib", "tomee-catalina-*.jar"})) {
            return new ServerInfo(ServerEdition.TOMEE);
        }
        return null;
    }
}
