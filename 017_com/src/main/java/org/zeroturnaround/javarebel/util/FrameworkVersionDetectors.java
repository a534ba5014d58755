/*
 * Static factories for detectors that read a class's package metadata or the manifest stored
 * beside its class file, plus helpers that find resources relative to where a class was loaded.
 * getURI turns a class and a relative path into a URI. openStream and manifest build on it, and
 * manifest keeps parsed manifests in manifestCache keyed by that URI, so a later lookup that finds
 * the key reuses the parsed object. The manifest-based detectors turn any failure into null.
 */
package org.zeroturnaround.javarebel.util;

import com.talnolio.javarebel.tj;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class FrameworkVersionDetectors {

  /**
   * Matches text like "5.3.1-RELEASE": digits, at least one dot group, then an optional suffix
   * after a dash or dot. "5" alone does not match.
   */
  public static final Pattern VERSION_PATTERN = Pattern.compile(
      "[0-9]+(\\.[0-9]+)+([-.].*)?"
  );
  private static final tj manifestCache = new tj();

  public static FrameworkVersionDetector byPackageImpl(final Class target) {
    return new FrameworkVersionDetector() {
      public String detectVersion() {
        // getPackage can return null when no package was defined for the class, and the version
        // attribute itself may also be null.
        Package p = target.getPackage();
        if (p == null)
          return null;
        return p.getImplementationVersion();
      }
    };
  }

  /**
   * Same as byPackageImpl but returns the specification version instead of the implementation
   * version.
   */
  public static FrameworkVersionDetector byPackageSpec(final Class target) {
    return new FrameworkVersionDetector() {
      public String detectVersion() {
        Package p = target.getPackage();
        if (p == null)
          return null;
        return p.getSpecificationVersion();
      }
    };
  }

  public static FrameworkVersionDetector byBundle(final Class target) {
    return new FrameworkVersionDetector() {
      public String detectVersion() {
        try {
          // Any failure becomes null. This includes a missing manifest or a class whose
          // getClassLoader is null.
          return manifest(target).getMainAttributes().getValue("Bundle-Version");
        } catch (Throwable e) {
          return null;
        }
      }
    };
  }

  public static FrameworkVersionDetector byManifestAttributes(final Class target) {
    return new FrameworkVersionDetector() {
      public String detectVersion() {
        try {
          Attributes attrs = manifest(target).getMainAttributes();

          // Tried in order Bundle-Version, Implementation-Version, Specification-Version, and the
          // first present wins.
          String version = attrs.getValue("Bundle-Version");
          if (version != null) return version;

          version = attrs.getValue("Implementation-Version");
          if (version != null) return version;

          return attrs.getValue("Specification-Version");
        } catch (Throwable e) {
          return null;
        }
      }
    };
  }

  public static InputStream openStream(Class target, String resourcePath) throws IOException, URISyntaxException {
    URI uri = getURI(target, resourcePath);
    return uri.toURL().openStream();
  }

  private static URI getURI(Class target, String resourcePath) throws IOException, URISyntaxException {
    String entry = target.getName().replace('.', '/') + ".class";
    // For com.a.B the entry is "com/a/B.class". A URL of "jar:file:/x.jar!/com/a/B.class" gives
    // base "jar:file:/x.jar!/", and appending "META-INF/MANIFEST.MF" points inside the same
    // archive.
    URL class_url = target.getClassLoader().getResource(entry);
    if (class_url == null)
      throw new IOException(target.getName() + " has no resource");
    
    String s = class_url.toExternalForm();
    String base = s.substring(0, s.lastIndexOf(entry));
    return new URI(base + resourcePath);
  }

  public static Manifest manifest(Class target) throws IOException, URISyntaxException {
    // The stop watch times every lookup, cache hits included, and is stopped in finally even when
    // the lookup throws.
    StopWatch stopWatch = LoggerFactory.getLogger("FrameworkVersionDetectors").createStopWatch(
        "FrameworkVersionDetectors#manifest"
    );
    try {
      URI uri = getURI(target, "META-INF/MANIFEST.MF");
      if (manifestCache.containsKey(uri)) {
        return (Manifest) manifestCache.get(uri);
      } else {
        Manifest manifest = createManifest(uri.toURL());
        manifestCache.put(uri, manifest);
        return manifest;
      }
    } finally {
      stopWatch.stop();
    }

  }

  private static Manifest createManifest(URL url) throws IOException {
    InputStream in = url.openStream();
    try {
      return new Manifest(in);
    } finally {
      // The stream is closed even when parsing fails.
      in.close();
    }
  }

}
