/*
 * Recognizes Jetty through two rules: one reads start.jar, and the other inspects the reader's
 * base directory. There is no fallback, so resolveFallback always yields null.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ServerEdition.JETTY;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

/**
 * Jetty detector leveraging rule based server detection infrastructure.
 *
 *
 */
public class JettyDetector extends ServerDetector {
  private final Collection<ServerInfoSupplier> suppliers = Arrays.asList(
    new JettyStartSupplier(this),
    new JettyMavenSupplier(this)
  );

  final ServerInfo detectJettyStart() {
    String main = getReader().readManifestAttribute("Main-Class", "start.jar");
    String version = getReader().readManifestAttribute("Implementation-Version", "start.jar");
    // The version is read before the check but is used only when Main-Class is exactly
    // org.eclipse.jetty.start.Main.
    if (main.equals("org.eclipse.jetty.start.Main")) return new ServerInfo(JETTY, ServerVersion.parse(version));
    return null;
  }

  final ServerInfo detectJettyMaven() {
    try {
      File base = getReader().getBaseDir();
      // File.getParent gives the parent path string, so this matches only when that whole path is
      // jetty-maven-plugin; a base of jetty-maven-plugin/X then reads jetty-maven-plugin-X.jar.
      if (base.getParent().equals("jetty-maven-plugin")) {
        String version = getReader().readManifestAttribute("Implementation-Version", base.getParent() + "-" + base.getName() + ".jar");
        return new ServerInfo(JETTY, ServerVersion.parse(version));
      }
    } catch (Throwable t) {
      // Any failure, for example a null parent from a base with no parent directory, yields null
      // instead of propagating.
      return null;
    }
    return null;
  }

  @Override
  public Collection<ServerInfoSupplier> getRuleProviders() {
    return suppliers;
  }

  @Override
  public ServerInfo resolveFallback(ClasspathEntry f) {
    return null;
  }
}
