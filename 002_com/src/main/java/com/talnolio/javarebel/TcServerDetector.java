/*
 * Detects ServerEdition.TCSERVER through its one TcServerProbe, which reads the tc-runtime
 * property from versions.properties inside a lib/tcServer*.jar. resolveFallback reports the
 * edition without a version when only the jar is known to be present.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Collection;

public class TcServerDetector extends ServerDetector {

    private final Collection<ServerInfoSupplier> probes;

    public TcServerDetector() {
        this.probes = Arrays.asList(new ServerInfoSupplier[]{new TcServerProbe(this)});
    }

    final ServerInfo locateTcServer() {
        String version = getReader().readJarProperty("versions.properties", "tc-runtime", new String[]{"lib", "tcServer*.jar"});
        return new ServerInfo(ServerEdition.TCSERVER, ServerVersion.parse(version));
    }

    @Override
    public Collection<ServerInfoSupplier> getRuleProviders() {
        return probes;
    }

    @Override
    public ServerInfo resolveFallback(ClasspathEntry reader) {
        if (reader.exists(new String[]{"lib", "tcServer*.jar"})) {
            return new ServerInfo(ServerEdition.TCSERVER);
        }
        // Null means no lib/tcServer*.jar exists, so this detector claims nothing.
        return null;
    }
}
