/*
 * Reads the Bundle-Version main attribute from the manifest that
 * FrameworkVersionDetectors.manifest finds beside the target class, giving null when the attribute
 * is absent or any step throws.
 */
package org.zeroturnaround.javarebel.util;

import static org.zeroturnaround.javarebel.util.FrameworkVersionDetectors.manifest;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Get Bundle-Version for framework version from manifest.
 * 
 */
class BundleVersionDetector implements FrameworkVersionDetector
{
  final Class target;
  
  BundleVersionDetector(Class clazz)
  {
    target = clazz;
  }
  
  public String detectVersion()
  {
    // Catching Throwable turns a missing class resource or unreadable manifest into null.
    try {
      Manifest manifest = manifest(target);
      Attributes attrs = manifest.getMainAttributes();
      return attrs.getValue("Bundle-Version");
    }
    catch (Throwable e) {
      // ignore
      return null;
    }
  }

}
