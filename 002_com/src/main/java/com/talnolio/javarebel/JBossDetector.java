/*
 * Recognizes JBoss and WildFly installs from jar manifests under the server directory. Nine
 * suppliers each wrap one detection method. Every method reads manifest attributes through
 * getReader(), maps the product name or title to WILDFLY or JBOSS, and passes the result through
 * isSupported, so anything below major version 2 comes back as null. The fallback only tests
 * whether one of six jar paths exists, and then reports JBOSS without a version.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ServerEdition.JBOSS;
import static com.talnolio.javarebel.ServerEdition.WILDFLY;

import java.util.Arrays;
import java.util.Collection;

/**
 * JBoss detector leveraging rule based server detection infrastructure.
 *
 *
 */
public class JBossDetector extends ServerDetector {
  /**
   * Rules in list order: feature pack, EAP, WildFly, client, OSGi configadmin, jboss-main, then
   * bootstrap ahead of common and system.
   */
  private final Collection<ServerInfoSupplier> suppliers = Arrays.asList(
      new JBossFeaturePackSupplier(this),
      new JBossEapSupplier(this),
      new JBossWildFlySupplier(this),
      new JBossClientSupplier(this),
      new JBossOsgiSupplier(this),
      new JBossMainSupplier(this),
      new JBossBootstrapSupplier(this),
      new JBossCommonSupplier(this),
      new JBossSystemSupplier(this)
    );

  /**
   * Rejects a missing result, a missing version or an empty number list. A Specification-Version
   * of 4.2.3.GA parses to 4,2,3 and passes, while 1.5 fails because its first number is 1.
   */
  private static boolean isSupported(ServerInfo info) {
    if (info == null) return false;
    ServerVersion version = info.getOptions();
    if (version == null) return false;
    int[] numbers = version.getNumbers();
    return numbers.length >= 1 && numbers[0] > 1; // requires major version 2 or later
  }

  final ServerInfo detectEap() {
    return detectFromManifest("modules", "system", "layers", "base", "org", "jboss", "as", "product", "eap", "dir");
  }

  final ServerInfo detectWildFly() {
    return detectFromManifest("modules", "system", "layers", "base", "org", "jboss", "as", "product", "wildfly-*", "dir");
  }

  /**
   * Shared by the EAP and WildFly rules. The release name decides the edition: a name starting
   * with WildFly gives WILDFLY, anything else gives JBOSS.
   */
  private ServerInfo detectFromManifest(String ... path) {
    String fullProductName = getReader().readManifestAttribute("JBoss-Product-Release-Name", path);
    String fullProductVersion = getReader().readManifestAttribute("JBoss-Product-Release-Version", path);
    ServerEdition edition = (fullProductName.startsWith("WildFly")) ? WILDFLY : JBOSS;
    ServerInfo result = new ServerInfo(edition, ServerVersion.parse(fullProductVersion));
    return isSupported(result) ? result : null;
  }

  final ServerInfo detectFeaturePack() {
    String[] path = new String[] {"modules", "system", "layers", "base", "org", "jboss", "as", "product", "main", "wildfly-*-feature-pack-*.jar"};
    String title = getReader().readManifestAttribute("Implementation-Title", path);
    String version = getReader().readManifestAttribute("JBossAS-Release-Version", path);
    // This check runs the other way from the client one: a title starting with "WildFly: EE " is
    // reported as JBOSS, and any other title as WILDFLY.
    ServerEdition edition = (title.startsWith("WildFly: EE ")) ? JBOSS : WILDFLY;
    ServerInfo result = new ServerInfo(edition, ServerVersion.parse(version));
    return isSupported(result) ? result : null;
  }

  final ServerInfo detectJBossClient() {
    String title = getReader().readManifestAttribute("Implementation-Title", "bin", "client", "jboss-client.jar");
    String version = getReader().readManifestAttribute("JBossAS-Release-Version", "bin", "client", "jboss-client.jar");
    ServerEdition edition = (title.contains("WildFly:")) ? WILDFLY : JBOSS;
    ServerInfo result = new ServerInfo(edition, ServerVersion.parse(version));
    return isSupported(result) ? result : null;
  }

  final ServerInfo detectOsgiConfigAdmin() {
    // The configadmin bundle carries no product name, so the edition is always JBOSS and only
    // Bundle-Version is read.
    String version = getReader().readManifestAttribute("Bundle-Version", "bundles", "org", "jboss", "as", "osgi", "configadmin", "main", "jboss-as-osgi-configadmin-*.jar");
    ServerInfo result = new ServerInfo(JBOSS, ServerVersion.parse(version));
    return isSupported(result) ? result : null;
  }

  /**
   * This method and the three below differ only in the jar under lib. Each reads
   * Specification-Version and always reports JBOSS.
   */
  final ServerInfo detectJBossMain() {
    String version = getReader().readManifestAttribute("Specification-Version", "lib", "jboss-main.jar");
    ServerInfo result = new ServerInfo(JBOSS, ServerVersion.parse(version));
    return isSupported(result) ? result : null;
  }

  final ServerInfo detectJBossCommon() {
    String version = getReader().readManifestAttribute("Specification-Version", "lib", "jboss-common.jar");
    ServerInfo result = new ServerInfo(JBOSS, ServerVersion.parse(version));
    return isSupported(result) ? result : null;
  }

  final ServerInfo detectJBossSystem() {
    String version = getReader().readManifestAttribute("Specification-Version", "lib", "jboss-system.jar");
    ServerInfo result =  new ServerInfo(JBOSS, ServerVersion.parse(version));
    return isSupported(result) ? result : null;
  }

  final ServerInfo detectJBossBootstrap() {
    String version = getReader().readManifestAttribute("Specification-Version", "lib", "jboss-bootstrap.jar");
    ServerInfo result = new ServerInfo(JBOSS, ServerVersion.parse(version));
    return isSupported(result) ? result : null;
  }

  @Override
  public Collection<ServerInfoSupplier> getRuleProviders() {
    return suppliers;
  }

  @Override
  public ServerInfo resolveFallback(ClasspathEntry f) {
    // Only these six paths are checked; the EAP, WildFly and feature-pack locations used by the
    // first three rules are not.
    if (f.exists("bin", "client", "jboss-client.jar")
      || f.exists("bundles", "org", "jboss", "as", "osgi", "configadmin", "main", "jboss-as-osgi-configadmin-*.jar")
      || f.exists("lib", "jboss-main.jar")
      || f.exists("lib", "jboss-common.jar")
      || f.exists("lib", "jboss-system.jar")
      || f.exists("lib", "jboss-bootstrap.jar")) return new ServerInfo(JBOSS);
    return null;
  }
}
