/*
 * Serves classes, resources and native libraries from one ResourceSource built from a URL and
 * combined with plugin sources, and defines each class with an all-permissions domain. File URLs
 * are opened directly. For other URLs in debuggable mode, the jar is first copied into a temp
 * directory and opened locally, with a fallback to reading from the URL. loadClass tries its own
 * source before the parent, and close releases the source if it is closeable.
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
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Class loader that defines classes from a {@link ResourceSource} with all permissions.
 */
public final class ResourceClassLoader extends ClassLoader implements Closeable {
  
  private static final RebelLogger log = RebelLogger.getInstance("Core");

  /**
   * May be null, in which case jar caching and native library extraction are both skipped.
   */
  private static final File tempDir = TempIntegrationFactory.getInstance().getRebelVersionTemp();
  
  /**
   * Shared by all loaders' protection domains; the static block builds it once from one
   * AllPermission.
   */
  private static final PermissionCollection allPermissions;

  private final ResourceSource resourceSource;

  private final ProtectionDomain protectionDomain;

  private final long resourceTimestamp;
  
  static {
    AllPermission perm = new AllPermission();
    allPermissions = perm.newPermissionCollection();
    allPermissions.add(perm);
  }
  
  public ResourceClassLoader(URL url, boolean debuggable) {
    ResourceSource tempSource = createResourceSource(url, debuggable);
    // Only a JarResourceSource offers a total size, which serves as the timestamp; any other
    // source gives 0. The size is read before plugin sources are added, so it covers only the
    // URL's own jar.
    resourceTimestamp = tempSource instanceof JarResourceSource ? ((JarResourceSource)tempSource).getTotalSize() : 0L;
    resourceSource = PluginResourceLoader.withPluginSources(tempSource, url.toString());
    // A null certificate array gives a code source without certificates.
    protectionDomain = new ProtectionDomain(new CodeSource(url, (Certificate[])null), allPermissions);
  }
  
  private static ResourceSource createResourceSource(URL url, boolean debuggable) {
    if (ResourceUtils.isFileURL(url)) {
      return JarResourceSource2.open(ResourceUtils.getFile(url), PluginManager.loadedPluginNames);
    } else if (debuggable) {
      ResourceSource source = cacheJarResource(url);
      if (source != null) {
        return source;
      }
    }
    return new JarResourceSource(url, PluginManager.loadedPluginNames);
  }
  
  private static ResourceSource cacheJarResource(URL url) {
    if (tempDir == null) {
      return null;
    }
    // The cached copy sits under tempDir at the URL's jar entry path, so the same URL maps to the
    // same file each time.
    String name = ResourceUtils.extractJarEntryPath(url);
    File file = new File(tempDir, name);
    if (!file.exists()) {
      // If the parent directory cannot be created, caching is abandoned and the caller falls back
      // to the URL.
      if (!file.getParentFile().exists() && !file.getParentFile().mkdirs()) { return null; }
      try {
        // The jar is copied to a temp file and then renamed, so the final name appears only after
        // a complete copy and the exists() check above does not see half-written files.
        File tempFile = File.createTempFile(name, "tmp", tempDir);
        FileUtil4.copyStreamToFileAndClose(url.openStream(), tempFile);
        if (!tempFile.renameTo(file)) { return null; }
      } catch (IOException e) {
        return null;
      }
    }
    try {
      return JarResourceSource2.open(file, new JarFile(file), PluginManager.loadedPluginNames);
    } catch (IOException e) {
      // A cached file that cannot be opened as a jar is deleted so that a later call copies it
      // again.
      if (!file.delete()) {
        log.info("Deleting {} failed", file);
      }
      return null;
    }
  }

  @Override
  public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
    // Already defined classes come first, then the local source; only names the source lacks reach
    // super.loadClass and the parent.
    Class<?> c = findLoadedClass(name);
    if (c != null) { return c; }

    Resource res = ResourceUtil.getClassResource(resourceSource, name);
    if (res != null) {
      byte[] bytes = res.getBytes();
      // The internal name is registered only while defineClass runs and is removed in finally even
      // if definition fails.
      ThreadNameRegistry.register(name.replace('.', '/'));
      try {
        return defineClass(name, bytes, 0, bytes.length, protectionDomain);
      } finally {
        ThreadNameRegistry.unregister(name.replace('.', '/'));
      }
    }
    
    return super.loadClass(name);
  }

  @Override
  public URL findResource(String name) {
    // Only the local source is searched, and null means not found here.
    Resource localResource = resourceSource.getLocalResource(name);
    if (localResource != null) {
      return localResource.toURL();
    }
    return null;
  }

  /**
   * Returns the raw bytes of a resource from the local source, or null if absent.
   */
  public byte[] getResourceBytes(String name) {
    Resource localResource = resourceSource.getLocalResource(name);
    if (localResource != null) {
      return localResource.getBytes();
    }
    return null;
  }

  /**
   * Returns underlying {@link ResourceSource}.
   */
  public ResourceSource getResourceSource() {
    return resourceSource;
  }
  
  @Override
  protected String findLibrary(String name) {
    String mappedName = System.mapLibraryName(name);
    // For example, "foo" maps to "libfoo.dylib" on macOS and is looked up as "libfoo.jnilib".
    if (mappedName.endsWith(".dylib")) {
      mappedName = mappedName.replace(".dylib", ".jnilib");
    }
    URL url = findResource(mappedName);
    // A native library must be a real file, so the resource is copied into tempDir once, and an
    // existing copy is reused without checking its contents.
    if (tempDir != null && url != null) {
      File lib = new File(tempDir, mappedName);
      if (!lib.exists()) {
        try {
          FileUtil4.copyStreamToFileAndClose(url.openStream(), lib);
        } catch (Exception ex) {
          ResourceClassLoader.log.debug("Failed to write native library to cache " + name + " with URL " + url, ex);
        }
      }
      try {
        if (lib.exists()) {
          return lib.getCanonicalPath();
        }
      } catch (IOException ex) {
        ResourceClassLoader.log.error("Failed to load native library from cache  " + name, ex);
      }
    }
    // Reached when there is no temp directory, no resource, or no usable copy; ClassLoader's
    // default returns null, so the JVM searches its usual library paths.
    return super.findLibrary(name);
  }
  
  public long getResourceTimestamp() {
    return resourceTimestamp;
  }

  @Override
  public void close() throws IOException {
    // Only the source is closed; classes already defined stay usable.
    if (resourceSource instanceof Closeable) {
      ((Closeable)resourceSource).close();
    }
  }
  
}
