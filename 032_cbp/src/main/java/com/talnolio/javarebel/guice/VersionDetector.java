package com.talnolio.javarebel.guice;

import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MavenVersionDetector;

/**
 * Detects the Guice version from the jar that holds the given Guice class: its Maven metadata
 * first, then its manifest.
 */
public class VersionDetector extends FirstFoundVersionDetector {

  public VersionDetector(Class<?> target) {
    super(new FrameworkVersionDetector[] {
        new MavenVersionDetector(target, "com.google.inject", "guice"),
        FrameworkVersionDetectors.byManifestAttributes(target)
    });
  }
}
