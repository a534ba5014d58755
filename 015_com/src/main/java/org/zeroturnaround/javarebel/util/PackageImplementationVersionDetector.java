/*
 * Reads Implementation-Version from the target class's Package as its class loader defined it,
 * without opening any manifest.
 */
package org.zeroturnaround.javarebel.util;

/**
 * Get {@link Package#getImplementationVersion()} for framework version.
 * 
 */
class PackageImplementationVersionDetector implements FrameworkVersionDetector
{
  final Class target;

  PackageImplementationVersionDetector(Class clazz)
  {
    target = clazz;
  }

  public String detectVersion()
  {
    Package pkg = target.getPackage();
    // getPackage can return null, e.g. when the loader defined no package.
    if (pkg == null)
      return null;
    return pkg.getImplementationVersion();
  }
  
}
