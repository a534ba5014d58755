/*
 * Reads the Specification-Version recorded on the target class's Package, giving null when the
 * class has no Package or the value is unset.
 */
package org.zeroturnaround.javarebel.util;

/**
 * Get {@link Package#getSpecificationVersion()} for framework version.
 * 
 */
class PackageSpecificationVersionDetector implements FrameworkVersionDetector
{
  final Class target;

  PackageSpecificationVersionDetector(Class clazz)
  {
    target = clazz;
  }

  public String detectVersion()
  {
    Package pkg = target.getPackage();
    if (pkg == null)
      return null;
    return pkg.getSpecificationVersion();
  }

}
