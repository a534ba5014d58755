package org.zeroturnaround.javarebel.util;

import static org.zeroturnaround.javarebel.util.FrameworkVersionDetectors.manifest;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Get Specification-Version for framework version from package manifest.
 * 
 */
class PackageSpecInManifestVersionDetector implements FrameworkVersionDetector
{
  final Class target;

  PackageSpecInManifestVersionDetector(Class clazz)
  {
    target = clazz;
  }

  public String detectVersion()
  {
    try {
      Package pkg = target.getPackage();
      Manifest manifest = manifest(target);
      // Per-package sections are named by path with a trailing slash, e.g. "javax/servlet/". Any
      // failure, including a null package, yields null.
      Attributes attrs = manifest.getAttributes(pkg.getName().replace('.', '/') + '/');
      
      // package is not found in manifest, ignore and return null
      if(attrs == null) {
        return null;
      }
      
      return attrs.getValue("Specification-Version");
    }
    catch (Throwable e) {
      // ignore
      return null;
    }
  }
}
