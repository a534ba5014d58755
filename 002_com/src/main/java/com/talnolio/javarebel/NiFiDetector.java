/*
 * Recognizes Apache NiFi from lib/nifi-nar-utils-*.jar. The single rule parses that jar's
 * Implementation-Version, and the fallback reports NIFI without a version when the jar merely
 * exists.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ServerEdition.NIFI;

import java.util.Collection;
import java.util.Collections;

public class NiFiDetector extends ServerDetector {
  private final Collection<ServerInfoSupplier> suppliers = Collections.singletonList(new NiFiInfoSupplier(this));

  final ServerInfo detectNifi() {
    // Unlike the JBoss rules, this one sets no minimum version and has no null return.
    String version = getReader().readManifestAttribute("Implementation-Version", "lib", "nifi-nar-utils-*.jar");
    return new ServerInfo(NIFI, ServerVersion.parse(version));
  }

  @Override
  public Collection<ServerInfoSupplier> getRuleProviders() {
    return suppliers;
  }

  @Override
  public ServerInfo resolveFallback(ClasspathEntry f) {
    if (f.exists("lib", "nifi-nar-utils-*.jar")) return new ServerInfo(NIFI);
    return null;
  }
}
