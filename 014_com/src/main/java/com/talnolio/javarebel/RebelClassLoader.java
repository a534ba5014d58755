/*
 * Class loader for one plugin jar that defines classes from its own resource source before asking
 * its parent, giving each class all permissions. The constructor picks the source in this order: a
 * local file in place, a cached copy in the version temp directory when useCache allows it, or the
 * jar read from its URL. It then wraps that source with PluginSources.combineSources. Class bytes,
 * resources and native libraries all come from the combined source, and native libraries are
 * copied into the version temp directory so they load from a real file.
 */
package com.talnolio.javarebel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class RebelClassLoader extends ClassLoader implements Closeable {

  private static final CoreLogger log = CoreLogger.getInstance("Core");

  private static final File versionTempDir = TempIntegrationFactory.getInstance().getRebelVersionTemp();
  /**
   * Holds a single AllPermission, so every class defined by this loader gets every permission.
   */
  private final static PermissionCollection permissions;

  static {
    AllPermission ap = new AllPermission();
    permissions = ap.newPermissionCollection();
    permissions.add(ap);
  }

  private final ResourceSource resourceSource;
  private final ProtectionDomain protectionDomain;
  private final long sourceStamp;

  public RebelClassLoader(URL url, boolean useCache) {
    ResourceSource source = createSource(url, useCache);
    // Only a JarResources source gives a stamp, its total size; file-backed and cached sources
    // give 0.
    sourceStamp = source instanceof JarResources ? ((JarResources) source).totalSize() : 0;
    resourceSource = PluginSources.combineSources(source, url.toString());
    protectionDomain = new ProtectionDomain(new CodeSource(url, (Certificate[]) null), permissions);
  }

  private static ResourceSource createSource(URL url, boolean useCache) {
    // A file URL is opened in place; caching applies only to other URLs.
    if (ResourceUtils.isFileURL(url)) {
      return new PluginJar(ResourceUtils.getFile(url));
    }
    else if (useCache) {
      final ResourceSource cached = createCachedSource(url);
      if (cached != null) {
        return cached;
      }
    }
    return new JarResources(url);
  }
  
  private static ResourceSource createCachedSource(URL url) {
    if (versionTempDir == null) {
      return null;
    }
    // The copy lives at the jar entry path under the version temp directory, and an existing file
    // there is reused without comparing it with the URL.
    final String entry = ResourceUtils.extractJarEntryPath(url);
    File f = new File(versionTempDir, entry);
    if (!f.exists()) {
      // If the parent directory is missing and cannot be created, null makes createSource read the
      // URL directly.
      if (!f.getParentFile().exists() && !f.getParentFile().mkdirs()) {
        return null;
      }
      try {
        FileUtil.copyStreamToFileQuietly(url.openStream(), f);
      }
      catch (IOException e) {
        // failed to copy resource but that's ok, we'll keep using url
        return null;
      }
    }
    return new PluginJar(f);
  }

  @Override
  public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
    Class<?> c = findLoadedClass(name);
    if (c != null) {
      return c;
    }
    // The own source is checked before the parent; super.loadClass runs only when it has no
    // bytes for this name.
    Resource resource = ResourceUtil.getClassResource(resourceSource, name);
    if (resource != null) {
      byte[] resourceBytes = resource.getBytes();
      // The class name is registered in slash form only while defineClass runs, and finally clears
      // it even when defining fails.
      InProgressRegistry.markInProgress(name.replace('.', '/'));
      try {
        return defineClass(name, resourceBytes, 0, resourceBytes.length, protectionDomain);
      } finally {
        InProgressRegistry.clearInProgress(name.replace('.', '/'));
      }
    } else {
      return super.loadClass(name);
    }
  }

  @Override
  public URL findResource(String name) {
    Resource localResource = resourceSource.getLocalResource(name);
    // Only this loader's own source is searched, never the parent.
    return localResource != null ? localResource.toURL() : null;
  }

  /**
   * Helper method to load data from the resource source.
   *
   * @param name of the resource to load
   *
   * @return the byte buffer or null if the resource could not be loaded
   */
  public byte[] getResourceBytes(String name) {
    Resource localResource = resourceSource.getLocalResource(name);
    return localResource != null ? localResource.getBytes() : null;
  }

  public ResourceSource getResourceSource() {
    return resourceSource;
  }

  @Override
  protected String findLibrary(String libName) {
    String nativeLibName = System.mapLibraryName(libName);
    // A name such as libfoo.dylib is looked up as libfoo.jnilib.
    if (nativeLibName.endsWith(".dylib")) {
      nativeLibName = nativeLibName.replace(".dylib", ".jnilib");
    }

    final URL url = findResource(nativeLibName);
    // Copy the library to the version temp directory and load it from the canonical file there
    if (versionTempDir != null && url != null) {
      final File versionTempFile = new File(versionTempDir, nativeLibName);
      // An existing copy is reused; a failed copy is only logged, and the method then falls
      // through to the parent lookup if no file exists.
      if (!versionTempFile.exists()) {
        try {
          FileUtil.copyStreamToFileQuietly(url.openStream(), versionTempFile);
        }
        catch (Exception e) {
          log.debug("Failed to write native library to cache " + libName + " with URL " + url, e);
        }
      }
      try {
        if (versionTempFile.exists()) {
          return versionTempFile.getCanonicalPath();
        }
      } catch (IOException e) {
        log.error("Failed to load native library from cache  " + libName, e);
      }
    }

    // Reached when the library is not in this source, the temp directory is unset or no copy
    // exists; the default ClassLoader.findLibrary returns null.
    return super.findLibrary(libName);
  }

  public long getSourceStamp() {
    return sourceStamp;
  }

  public void close() throws IOException {
    // Sources that do not implement Closeable are left as they are.
    if (resourceSource instanceof Closeable) {
      ((Closeable) resourceSource).close();
    }
  }
}
