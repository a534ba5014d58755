/*
 * Reads a version from the manifest beside the target class, taking the first present of
 * Bundle-Version, Implementation-Version and Specification-Version in that order.
 */
package org.zeroturnaround.javarebel.util;

import static org.zeroturnaround.javarebel.util.FrameworkVersionDetectors.manifest;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Get appropriate version attribute (Bundle-Version, Implementation-Version, Specification-Version) for framework version from manifest.
 * 
 */
class ManifestAttributesVersionDetector implements FrameworkVersionDetector
{
  final Class target;

  ManifestAttributesVersionDetector(Class clazz)
  {
    target = clazz;
  }

  public String detectVersion()
  {
    // Any failure finding or parsing the manifest also yields null.
    try {
      Manifest manifest = manifest(target);
      Attributes attrs = manifest.getMainAttributes();
      String v = attrs.getValue("Bundle-Version");
      if (v != null) {
        return v;
      }
      v = attrs.getValue("Implementation-Version");
      if (v != null) {
        return v;
      }
      // Returned even when null, so a manifest with none of the three attributes gives null.
      v = attrs.getValue("Specification-Version");
      return v;
    }
    catch (Throwable e) {
      // ignore
      return null;
    }
  }
}
