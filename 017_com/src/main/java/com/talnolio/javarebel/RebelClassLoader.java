/*
 * Class loader for one plugin jar URL. The constructor opens the jar in one of three ways: as a
 * local file, from a copy cached in the version temp directory, or by reading the URL. It then
 * wraps that source with plugin sources. loadClass looks in this source first and defines any
 * class it finds with a protection domain granting AllPermission; only when nothing is found does
 * it delegate to the parent. findLibrary copies native libraries into the temp directory before
 * loading them, and execute writes the resource cache when the source allows it.
 */
package com.talnolio.javarebel;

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

public class RebelClassLoader extends ClassLoader implements IoAction {

  private static final RebelLogger LOG = RebelLogger.getInstance("Core");

  private static final File rebelVersionDir = TempIntegrationFactory.getInstance().getRebelVersionTemp();

  /**
   * A collection holding a single AllPermission, shared by the protection domain of every loader.
   */
  private static final PermissionCollection allPermissions;

  static {
    final AllPermission p = new AllPermission();
    allPermissions = p.newPermissionCollection();
    allPermissions.add(p);
  }

  private final ResourceSource resourceSource;

  private final ProtectionDomain protectionDomain;

  /**
   * Total size of a UrlResourceSource; it is 0 when the jar was opened as a file or from the
   * cache, because both of those give a PluginJar.
   */
  private final long sourceVersion;

  public RebelClassLoader(URL url, boolean fromLocalStorage) {
    final ResourceSource source = openSource(url, fromLocalStorage);
    // Measured on the unwrapped source, before the plugin wrappers are added.
    sourceVersion = source instanceof UrlResourceSource ? ((UrlResourceSource) source).totalSize() : 0L;
    this.resourceSource = PluginSources.wrapWithPlugins(source, url.toString());
    this.protectionDomain = new ProtectionDomain(new CodeSource(url, (Certificate[]) null), allPermissions);
  }

  private static ResourceSource openSource(URL url, boolean fromLocalStorage) {
    if (ResourceUtils.isFileURL(url)) {
      return new PluginJar(ResourceUtils.getFile(url));
    } else {
      if (fromLocalStorage) {
        ResourceSource source = openCachedJar(url);
        if (source != null) {
          return source;
        }
      }
      return new UrlResourceSource(url);
    }
  }

  /**
   * Maps the URL's jar entry path under rebelVersionDir and copies the jar there only when no file
   * exists yet; an existing file is reused as is. It returns null when there is no temp directory,
   * mkdirs fails or the copy throws IOException, so openSource falls back to reading the URL.
   */
  private static ResourceSource openCachedJar(URL url) {
    if (rebelVersionDir == null) {
      return null;
    }
    String path = ResourceUtils.extractJarEntryPath(url);
    File file = new File(rebelVersionDir, path);
    if (!file.exists()) {
      if (!file.getParentFile().exists()) {
        if (!file.getParentFile().mkdirs()) {
          return null;
        }
      }
      try {
        RebelFileUtil.copyStreamToFileAndClose(url.openStream(), file);
      } catch (IOException e) {
        return null;
      }
    }
    return new PluginJar(file);
  }

  /**
   * Synchronized so that two threads loading the same name cannot both reach defineClass, which
   * throws LinkageError for a duplicate definition in one loader.
   */
  public synchronized Class loadClass(String name) throws ClassNotFoundException {
    Class c = findLoadedClass(name);
    if (c != null) {
      return c;
    }
    final Resource resource = ResourceUtil.getClassResource(resourceSource, name);
    if (resource != null) {
      final byte[] bytes = resource.getBytes();

      // The slash-form name is registered for the duration of defineClass; the finally block
      // removes it even when defineClass throws.
      ThreadSet.add2(name.replace('.', '/'));

      try {
        return defineClass(name, bytes, 0, bytes.length, protectionDomain);
      } finally {
        ThreadSet.remove2(name.replace('.', '/'));
      }

    } else {
      // Only names this source does not contain reach ClassLoader.loadClass, which consults the
      // parent and then findClass.
      return super.loadClass(name);
    }
  }

  public URL findResource(String s) {
    final Resource resource = resourceSource.getLocalResource(s);
    return resource != null ? resource.toURL() : null;
  }

  public byte[] getResourceBytes(String s) {
    final Resource resource = resourceSource.getLocalResource(s);
    return resource != null ? resource.getBytes() : null;
  }

  public ResourceSource getResourceSource() {
    return resourceSource;
  }

  /**
   * On macOS, System.mapLibraryName("foo") gives libfoo.dylib, so the resource searched for is
   * libfoo.jnilib.
   */
  protected String findLibrary(String name) {
    String filename = System.mapLibraryName(name);

    // Search for a .jnilib library instead of .dylib
    if (filename.endsWith(".dylib")) {
      filename = StringReplacer.replace(filename, ".dylib", ".jnilib");
    }

    final URL url = findResource(filename);

    if (rebelVersionDir != null && url != null) {
      File file = new File(rebelVersionDir, filename);

      // The library is copied only once; a failed copy is logged at debug level, and the exists
      // check below then sends the call to the fallback.
      if (!file.exists()) {
        try {
          RebelFileUtil.copyStreamToFileAndClose(url.openStream(), file);
        } catch (Exception e) {
          LOG.debug("Failed to write native library to cache " + name + " with URL " + url, e);
        }
      }

      try {
        if (file.exists()) {
          return file.getCanonicalPath();
        }
      } catch (IOException e) {
        LOG.error("Failed to load native library from cache  " + name, e);
      }
    }
    // Reached when there is no temp directory, no resource or no cached file; the default
    // ClassLoader.findLibrary returns null, which lets the JVM search the library path.
    return super.findLibrary(name);
  }

  public long getSourceVersion() {
    return sourceVersion;
  }

  /**
   * IoAction step: when ResourceSourceUtil deems the wrapped source cacheable, it resolves the
   * full source and writes its cache.
   */
  public void execute() throws IOException {
    if (ResourceSourceUtil.isCacheable(resourceSource)) {
      final ResourceSource fullSource = ResourceSourceUtil.resolveCache(resourceSource);
      ResourceSourceUtil.writeCache(fullSource);
    }
  }
}
