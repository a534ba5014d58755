/*
 * Recognizes a Spring Boot application from manifest attributes read without a path. Its rules,
 * listed in this order, look for a Spring-Boot-Version attribute, and then for an
 * Implementation-Title of exactly Spring Boot together with an Implementation-Version. There is no
 * fallback.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ServerEdition.SPRINGBOOT;

import java.util.Arrays;
import java.util.Collection;

public class SpringBootDetector extends ServerDetector {
  private final Collection<ServerInfoSupplier> suppliers = Arrays.asList(
    new SpringBootVersionSupplier(this),
    new SpringBootTitleSupplier(this)
  );

  final ServerInfo detectVersionAttribute() {
    String springBootVersion = getReader().readManifestAttribute("Spring-Boot-Version");
    if (springBootVersion == null) return null;

    return new ServerInfo(SPRINGBOOT, ServerVersion.parse(springBootVersion));
  }

  final ServerInfo detectTitle() {
    String implementationVersion = getReader().readManifestAttribute("Implementation-Version");
    // A missing version ends the rule before the title is read; the title match is exact and
    // case-sensitive.
    if (implementationVersion == null) return null;

    String implementationTitle = getReader().readManifestAttribute("Implementation-Title");

    if ("Spring Boot".equals(implementationTitle)) {
      return new ServerInfo(SPRINGBOOT, ServerVersion.parse(implementationVersion));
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
