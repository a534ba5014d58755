/*
 * Returns the Specification-Version main attribute of the manifest beside the target class, or
 * null when it is absent or loading the manifest throws anything.
 */
package org.zeroturnaround.javarebel.util;

import static org.zeroturnaround.javarebel.util.FrameworkVersionDetectors.manifest;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Get Specification-Version for framework version from manifest.
 * 
 */
class ManifestSpecVersionDetector implements FrameworkVersionDetector
{
  final Class target;

  ManifestSpecVersionDetector(Class clazz)
  {
    target = clazz;
  }

  public String detectVersion()
  {
    try {
      Manifest manifest = manifest(target);
      Attributes attrs = manifest.getMainAttributes();
      // Main attributes only; per-package sections are not consulted.
      return attrs.getValue("Specification-Version");
    }
    catch (Throwable e) {
      // ignore
      return null;
    }
  }

}
