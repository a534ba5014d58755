/*
 * Recognizes GlassFish and Payara installs. The single rule, GlassFishInfoSupplier, calls back
 * into detectVersion, which reads the branding properties file and then picks the edition by
 * scanning the modules directory. The fallback only checks for glassfish.jar and reports the
 * edition without a version. Both paths go through detectEdition, so a Payara module makes either
 * of them report PAYARA.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ServerEdition.GLASSFISH;
import static com.talnolio.javarebel.ServerEdition.PAYARA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * GlassFish detector leveraging rule based server detection infrastructure.
 * 
 * 
 */
public class GlassFishDetector extends ServerDetector {
  private final Collection<ServerInfoSupplier> suppliers = Arrays.asList(
    new GlassFishInfoSupplier(this)
  );

  final ServerInfo detectVersion() {
    Properties props = getReader().readPropertyFile("glassfish", "config", "branding", "glassfish-version.properties");

    String version = props.getProperty("product.version", "").trim();
    ServerVersion serverVersion;
    // Without product.version the version is rebuilt from separate components; for example,
    // major_version=5, minor_version=1 and no update_version give 5.1, and payara_version is then
    // never read.
    if ("".equals(version)) {
      List<Integer> numbers = new ArrayList<>();
      String[] keys = {"major_version", "minor_version", "update_version", "payara_version"};

      // stop at the first missing version component
      outer: for (String key : keys) {
        String part = props.getProperty(key, "").trim();
        if ("".equals(part)) break outer;
          try {
              numbers.add(Integer.valueOf(part));
          } catch (NumberFormatException e){
              // A component that is not an integer aborts detection instead of being skipped.
              throw new VersionReadException("reading property '" + key + "'='" + part + "' from glassfish-version.properties", e);
          }
      }
      serverVersion = new ServerVersion(null, numbers.stream().mapToInt(Integer::intValue).toArray(), null);
    } else {
      serverVersion = ServerVersion.parse(version);
    }

    return new ServerInfo(detectEdition(), serverVersion);
  }

  private ServerEdition detectEdition() {
    // File.list gives null when the path is not a readable directory, which is treated the same as
    // finding no Payara module.
    String[] found = getReader().resolve("glassfish", "modules").list(new PayaraModuleFilter(this));
    if (found != null && found.length > 0)
      return PAYARA;

    return GLASSFISH;
  }

  @Override
  public Collection<ServerInfoSupplier> getRuleProviders() {
    return suppliers;
  }

  @Override
  public ServerInfo resolveFallback(ClasspathEntry f) {
    if (f.exists("glassfish", "modules", "glassfish.jar")) return new ServerInfo(detectEdition());
    return null;
  }
}
