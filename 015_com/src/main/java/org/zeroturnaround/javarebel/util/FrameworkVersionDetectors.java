package org.zeroturnaround.javarebel.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Utility class for product/framework version detection.
 *
 */
public class FrameworkVersionDetectors
{

  /**
   * Version pattern. Consists of dot-separated list of numbers, optionally with a suffix,
   * separated by a dash/dot. Examples: <br/>
   * 9.9.2 <br/>
   * 2.7-20111220.173616-328 <br/>
   * 2.7.0.beta8 <br/>
   */
  public static final Pattern VERSION_PATTERN = Pattern.compile("[0-9]+(\\.[0-9]+)+([-.].*)?");

  /**
   * Version can be a suffix of class/module name {@link BundleSymbolicNameSuffixVersionDetector}.
   */
  static final Pattern VERSION_SUFFIXED_NAME_PATTERN = Pattern.compile("^.*?([0-9][0-9.]*)((;.*)|$)");

  /**
   * Version is usually printed in exported package as attribute {@link ExportPackageVersionDetector}.
   */
  static final Pattern EXPORTED_PACKAGE_VERSION_PATTERN = Pattern.compile(".*version=\\D*(\\d+(\\.\\d+)?).*");

  /**
   * Keyed by manifest URI, shared across threads and never cleared. Failed reads are not stored,
   * so they are retried on each call.
   */
  private static final ConcurrentHashMap<URI, Manifest> manifestCache = new ConcurrentHashMap<URI, Manifest>(); 

  /**
   * Get {@link Package#getImplementationVersion()} for framework version.
   * 
   */
  public static FrameworkVersionDetector byPackageImpl(final Class<?> clazz)
  {
    return new PackageImplementationVersionDetector(clazz);
  }

  /**
   * Get {@link Package#getSpecificationVersion()} for framework version.
   * 
   */
  public static FrameworkVersionDetector byPackageSpec(final Class<?> clazz)
  {
    return new PackageSpecificationVersionDetector(clazz);

  }

  /**
   * Get Specification-Version for framework version from package manifest.
   * 
   */
  public static FrameworkVersionDetector byPackageSpecInManifest(final Class<?> clazz)
  {
    return new PackageSpecInManifestVersionDetector(clazz);
  }

  /**
   * Get Bundle-Version for framework version from manifest.
   * 
   */
  public static FrameworkVersionDetector byBundle(final Class<?> clazz)
  {
    return new BundleVersionDetector(clazz);
  }

  /**
   * Get appropriate version attribute (Bundle-Version, Implementation-Version, Specification-Version) for framework version from manifest.
   * 
   */
  public static FrameworkVersionDetector byManifestAttributes(final Class<?> clazz)
  {
    return new ManifestAttributesVersionDetector(clazz);
  }

  /**
   * Get Specification-Version for framework version from manifest.
   * 
   */
  public static FrameworkVersionDetector byManifestSpec(final Class<?> clazz)
  {
    return new ManifestSpecVersionDetector(clazz);
  }

  /**
   * Extract version from Bundle-SymbolicName {@link java.util.jar.Attributes#getValue(String)} attribute from manifest.
   * As symbolic name does not have separate attribute for version, the latter may be added at the end.
   * 
   */
  public static FrameworkVersionDetector byBundleSymbolicNameSuffix(final Class<?> clazz)
  {
    return new BundleSymbolicNameSuffixVersionDetector(clazz);
  }

  /**
   * Extract version from Export-Package {@link java.util.jar.Attributes#getValue(String)} attribute from manifest. As manifest does not have separate attribute for
   * version, the latter may be added to one of the exported packages.
   * 
   */
  public static FrameworkVersionDetector byExportPackage(final Class<?> clazz)
  {
    return new ExportPackageVersionDetector(clazz);
  }

  /**
   * Return given string as a detector result
   */
  public static FrameworkVersionDetector byVersionString(String version)
  {
    return new StringVersionDetector(version);
  }

  public static InputStream openStream(Class<?> clazz, String resourcePath) throws IOException, URISyntaxException
  {
    return getURI(clazz, resourcePath).toURL().openStream();
  }

  /**
   * The class must have a non-null class loader and a .class resource.
   */
  private static URI getURI(Class<?> clazz, String resourcePath) throws IOException, URISyntaxException
  {
    // we use requested class path, find URL
    // for it, strip it, making base URL
    // then we append resource name to that URL

    String typePath = clazz.getName().replace('.', '/') + ".class";
    URL classResourceURL = clazz.getClassLoader().getResource(typePath);
    if (classResourceURL == null)
      throw new IOException(clazz.getName() + " has no resource");
    String classRoot = classResourceURL.toExternalForm();
    // Example: "jar:file:/a.jar!/com/x/Foo.class" becomes the base "jar:file:/a.jar!/", and
    // "META-INF/MANIFEST.MF" is appended to it. lastIndexOf keeps earlier text that happens to
    // repeat the type path.
    String baseUrl = classRoot.substring(0, classRoot.lastIndexOf(typePath));
    return new URI(baseUrl + resourcePath);
  }

  public static Manifest manifest(Class<?> clazz) throws IOException, URISyntaxException
  {
    StopWatch stopWatch = LoggerFactory.getLogger("FrameworkVersionDetectors").createStopWatch("FrameworkVersionDetectors#manifest");
    try {
      URI uri = getURI(clazz, "META-INF/MANIFEST.MF");
      Manifest manifest;
      // These two steps are not atomic. Two threads may both parse the same manifest, and the
      // later put replaces the earlier one.
      if (manifestCache.containsKey(uri)) {
        manifest = manifestCache.get(uri);
      }
      else {
        manifest = createManifest(uri.toURL());
        manifestCache.put(uri, manifest);
      }
      return manifest;
    }
    finally {
      // Stopped even when reading or parsing fails.
      stopWatch.stop();
    }
  }

  private static Manifest createManifest(URL url) throws IOException
  {
    InputStream inputStream = url.openStream();
    try {
      return new Manifest(inputStream);
    }
    finally {
      // Closed even when Manifest parsing throws.
      inputStream.close();
    }
  }

  /**
   * Split manifest value by ',', except if within quotes. ',' can be used in quoted values.
   */
  static List<String> extractExportPackageEntries(String exportPackages)
  {
    // Example: a;version="1,2",b splits into a;version="1,2" and b. Empty input gives one empty
    // entry, and a trailing comma gives a trailing empty entry.
    List<String> entries = new ArrayList<String>();
    int nestingLevel = 0;
    int start = 0;
    for (int i = 0; i < exportPackages.length(); i++) {
      char c = exportPackages.charAt(i);
      if (c == ',' && nestingLevel == 0) {
        entries.add(exportPackages.substring(start, i));
        start = i + 1;
      }
      else if (c == '"') {
        // Quotes only toggle and have no escaping. One unmatched quote keeps the rest of the
        // string in one entry.
        nestingLevel = nestingLevel == 0 ? 1 : 0;
      }
    }
    entries.add(exportPackages.substring(start));
    return entries;
  }
}
