/*
 * Loads a plugin's classes and resources from a jar URL and gives every class it defines full
 * permissions. The constructor builds the resource source, preferring a copy under the cache
 * directory, records the jar's size and wraps the source with plugin sources. Classes are looked
 * up in that source before the parent. Native libraries are copied into the cache directory, when
 * one exists, and loaded from there.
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
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class PluginClassLoader extends ClassLoader implements Closeable {

  private static final RebelLogger LOG = RebelLogger.getInstance("Core");

  /**
   * Null when the version directory can't be resolved, since any Throwable maps to null; jar
   * caching and native-library copying are then both skipped.
   */
  private static final String cacheDir = defaultCacheDir();

  private static final PermissionCollection ALL_PERMISSIONS;

  static {
    AllPermission ap = new AllPermission();
    ALL_PERMISSIONS = ap.newPermissionCollection();
    ALL_PERMISSIONS.add(ap);
  }

  private final ResourceSource source;
  private final ProtectionDomain protectionDomain;
  private final long size;

  public PluginClassLoader(URL url) {
    ResourceSource source = createSource(url);
    // Only a JarResources source reports a size; any other source type counts as 0.
    this.size = source instanceof JarResources ? ((JarResources)source).totalSize() : 0;
    this.source = PluginResourceLoader.withPluginSources(source, url.toString());
    this.protectionDomain = new ProtectionDomain(new CodeSource(url, (Certificate[]) null), ALL_PERMISSIONS);
  }

  private static String defaultCacheDir() {
    try {
      return RebelDirectories.getVersionDir().getAbsolutePath();
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Falls back to reading the jar straight from the URL whenever no cached source could be built.
   */
  private static ResourceSource createSource(URL url) {
    ResourceSource source = cachedSource(url);
    if (source != null) {
      return source;
    }
    return new JarResources(url);
  }

  private static ResourceSource cachedSource(URL url) {
    if (cacheDir == null) {
      return null;
    }
    if (ResourceUtils.isFileURL(url)) {
      return JarResourceSource.open(ResourceUtils.getFile(url), PluginManager.entryNameCollector);
    }
    // An entry URL inside another jar is copied once to cacheDir plus the entry path; an existing
    // file there is reused as is.
    String entry = ResourceUtils.extractJarEntryPath(url);
    File cached = new File(cacheDir, entry);
    if (!cached.exists()) {
      if (!cached.getParentFile().exists()) {
        // mkdirs returns false if the directory appeared meanwhile, so isDirectory is checked
        // before giving up.
        if (!cached.getParentFile().mkdirs() && !cached.getParentFile().isDirectory()) {
          return null;
        }
      }
      try {
        RebelFileUtil.copyStreamToFileAndClose(url.openStream(), cached);
      } catch (IOException e) {
        return null;
      }
    }
    return JarResourceSource.open(cached, PluginManager.entryNameCollector);
  }

  @Override
  public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
    Class<?> c = findLoadedClass(name);
    if (c != null) {
      return c;
    }
    // Plugin-local classes are defined here before asking the parent, so the plugin's own copy
    // wins.
    Resource res = ResourceUtil.getClassResource(source, name);
    if (res != null) {
      final byte[] bytes = res.getBytes();
      // The name is registered for this thread in slash-separated form, e.g. "a/b/C" for "a.b.C".
      ThreadNameRegistry.register(name.replace('.', '/'));
      try {
        return defineClass(name, bytes, 0, bytes.length, protectionDomain);
      } finally {
        ThreadNameRegistry.unregister(name.replace('.', '/'));
      }
    }
    // Not found locally: normal parent delegation, ending in ClassNotFoundException if nobody has
    // it.
    return super.loadClass(name);
  }

  @Override
  public URL findResource(String name) {
    Resource res = source.getLocalResource(name);
    if (res != null) {
      return res.toURL();
    }
    return null;
  }

  public byte[] getResourceBytes(String name) {
    Resource res = source.getLocalResource(name);
    if (res != null) {
      return res.getBytes();
    }
    return null;
  }

  public ResourceSource getSource() {
    return source;
  }

  @Override
  protected String findLibrary(String name) {
    String mappedName = System.mapLibraryName(name);
    // native libraries are looked up with the .jnilib extension instead of .dylib
    if (mappedName.endsWith(".dylib")) {
      mappedName = mappedName.replace(".dylib", ".jnilib");
    }
    
    URL ref = this.findResource(mappedName);
    if(cacheDir != null && ref != null) {
      File cache = new File(cacheDir, mappedName);
      // An existing cached library is reused; a failed copy is only logged and, with no file,
      // falls through to the parent lookup.
      if(!cache.exists()) {
        try {
          RebelFileUtil.copyStreamToFileAndClose(ref.openStream(), cache);
        } catch(Exception e) {
          LOG.debug("Failed to write native library to cache " + name + " with URL " + ref, e);
        }
      }
      try {
        if(cache.exists()) {
          return cache.getCanonicalPath();
        }
      } catch(IOException e) {
        LOG.error("Failed to load native library from cache  " + name, e);
      }
    }
    return super.findLibrary(name);
  }

  public long getSize() {
    return size;
  }

  public void close() throws IOException {
    if (source instanceof Closeable) {
      ((Closeable) source).close();
    }
  }

}
