package org.zeroturnaround.javarebel.util;

/**
 * Accumulator for {@link FrameworkVersionDetector}s. Delegates to internal detectors until first found.
 * List of detectors:
 * <ul> 
 *  <li>{@link MavenVersionDetector}</li>
 *  <li>{@link PackageSpecificationVersionDetector}</li>
 *  <li>{@link PackageSpecInManifestVersionDetector}</li>
 *  <li>{@link ManifestSpecVersionDetector}</li>
 *  <li>{@link BundleSymbolicNameSuffixVersionDetector}</li>
 *  <li>{@link ExportPackageVersionDetector}</li>
 * </ul>
 *
 */
public class EEAPIVersionDetector implements FrameworkVersionDetector
{
  private final FrameworkVersionDetector delegate;
  
  public EEAPIVersionDetector(Class<?> clazz, String groupId, String artifactId)
  {
    // Order matters because the first non-null result wins: Maven metadata, then the package spec,
    // the per-package manifest section, the main manifest spec, the symbolic-name suffix, and
    // Export-Package last.
    delegate = new CompositeFrameworkVersionDetector(new MavenVersionDetector(clazz, groupId, artifactId),
                                                     FrameworkVersionDetectors.byPackageSpec(clazz),
                                                     FrameworkVersionDetectors.byPackageSpecInManifest(clazz),
                                                     FrameworkVersionDetectors.byManifestSpec(clazz),
                                                     FrameworkVersionDetectors.byBundleSymbolicNameSuffix(clazz),
                                                     FrameworkVersionDetectors.byExportPackage(clazz));
  }

  public String detectVersion()
  {
    return delegate.detectVersion();
  }
}
