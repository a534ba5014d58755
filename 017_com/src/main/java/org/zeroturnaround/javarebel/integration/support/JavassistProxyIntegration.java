/*
 * Wraps the Integration from IntegrationFactory and forwards every call to it unchanged. The
 * exception is processors passed to the addIntegrationProcessor overloads and to
 * addBootClassProcessor(String, ...), which first receive a map of implicit imports. The map goes
 * from simple class name to fully qualified name and starts with common JDK types plus internal
 * API and helper types. interceptIntegrationProcessor walks down the processor's wrapper chain to
 * find the JavassistClassBytecodeProcessor that receives the map; the same map instance is handed
 * to every intercepted processor.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.support.ScanHelper;

public class JavassistProxyIntegration implements Integration {

  /**
   * Receives every call; it is set once at construction and never replaced.
   */
  private final Integration delegate;

  public JavassistProxyIntegration() {
    this.delegate = IntegrationFactory.getInstance();
    // The implicidImports map already exists here because field initializers run before the
    // constructor body, even though the field is declared further down.
    addJavaBase();
    addRebelBase();
  }

  /**
   * Keyed by the text after the last dot and valued by the full name; the 60 base entries exceed
   * the initial capacity of 50, and HashMap grows on its own.
   */
  private final Map implicidImports = new HashMap(50);

  /**
   * Registers 38 JDK types and one servlet type; java.util.Map$Entry keeps its dollar sign, so its
   * key is Map$Entry rather than Entry.
   */
  public final void addJavaBase() {
    addImplicidImports(new String[]{  // direct support of implicit imports
        "java.lang.Object",
        "java.lang.System",
        "java.lang.String",
        "java.lang.Boolean",
        "java.lang.Integer",
        "java.lang.Long",
        "java.lang.Class",
        "java.lang.ClassLoader",
        "java.lang.Exception",
        "java.lang.RuntimeException",
        "java.lang.Throwable",
        "java.lang.IllegalAccessException",
        "java.lang.IllegalArgumentException",
        "java.lang.IncompatibleClassChangeError",
        "java.lang.IllegalStateException",
        "java.lang.Thread",
        "java.lang.ThreadLocal",
        "java.lang.ref.WeakReference",
        "java.io.File",
        "java.net.URL",
        "java.net.URI",
        "java.util.Collection",
        "java.util.List",
        "java.util.ArrayList",
        "java.util.LinkedList",
        "java.util.Iterator",
        "java.util.Set",
        "java.util.HashSet",
        "java.util.Map",
        "java.util.Map$Entry",
        "java.util.HashMap",
        "java.util.WeakHashMap",
        "java.util.IdentityHashMap",
        "java.util.Collections",
        "java.util.Arrays",
        "java.util.concurrent.atomic.AtomicBoolean",
        "java.lang.reflect.Method",
        "com.talnolio.jrebel.bundled.javax.servlet.ServletContext"
    });
  }

  /**
   * Registers 22 internal API and utility types under their simple names.
   */
  public final void addRebelBase() {
    addImplicidImports(new String[]{  // for internal usage
        "org.zeroturnaround.javarebel.StopWatch",
        "org.zeroturnaround.javarebel.Reloader",
        "org.zeroturnaround.javarebel.ReloaderFactory",
        "org.zeroturnaround.javarebel.Logger",
        "org.zeroturnaround.javarebel.LoggerFactory",
        "org.zeroturnaround.javarebel.RebelServletContext",
        "org.zeroturnaround.javarebel.RebelSource",
        "org.zeroturnaround.javarebel.RebelXmlIntegrationFactory",
        "org.zeroturnaround.javarebel.ClassEventListener",
        "org.zeroturnaround.javarebel.MiscIntegration",
        "org.zeroturnaround.javarebel.MiscIntegrationFactory",
        "org.zeroturnaround.javarebel.integration.util.WeakUtil",
        "org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap",
        "org.zeroturnaround.javarebel.integration.util.MiscUtil",
        "org.zeroturnaround.javarebel.integration.util.MonitorUtil",
        "org.zeroturnaround.javarebel.integration.util.ReflectionUtil",
        "org.zeroturnaround.javarebel.integration.util.ReloaderUtil",
        "org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil",
        "org.zeroturnaround.javarebel.integration.generic.Cleaner",
        "org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter",
        "org.zeroturnaround.javarebel.watcher.DirWatcher",
        "org.zeroturnaround.javarebel.watcher.ClassFilePathFilter"
    });
  }

  /**
   * Public, so callers may add names after construction; an entry whose simple name matches an
   * earlier one replaces it.
   */
  public void addImplicidImports(String[] implicidImports) {
    for (int i = 0; i < implicidImports.length; i++) {
      // For java.util.concurrent.atomic.AtomicBoolean, the substring after the last dot gives the
      // key AtomicBoolean; a name with no dot is keyed by the whole string, since lastIndexOf
      // returns -1.
      this.implicidImports.put(implicidImports[i].substring(implicidImports[i].lastIndexOf('.') + 1), implicidImports[i]);
    }
  }

  /**
   * Unwraps ClassBytecodeProcessorWrapper layers until it reaches a non-wrapper or an
   * AvoidDuplicatePatchingCBP, then hands that processor the map. For example, a wrapper around a
   * wrapper around a Javassist processor is unwrapped twice. The processor reached must be a
   * JavassistClassBytecodeProcessor, or the cast throws ClassCastException. A null cbp fails the
   * instanceof test, passes the cast and then throws NullPointerException.
   */
  public void interceptIntegrationProcessor(ClassBytecodeProcessor cbp) {
    // check for duplicate patch processors, we need AvoidDuplicatePatchingCBP at the lowest level of processors
    while (cbp instanceof ClassBytecodeProcessorWrapper && !(cbp instanceof AvoidDuplicatePatchingCBP))
      cbp = ((ClassBytecodeProcessorWrapper) cbp).getDelegate();
    ((JavassistClassBytecodeProcessor) cbp).setImplicitClassNames(implicidImports);
  }

  /**
   * Class loader registration and lifecycle calls pass straight to the delegate.
   */
  public void registerClassLoader(ClassLoader ril, ClassResourceSource crs) {
    delegate.registerClassLoader(ril, crs);
  }

  public void reinitializeClassLoader(ClassLoader ril) {
    delegate.reinitializeClassLoader(ril);
  }

  public void unregisterClassLoader(ClassLoader ril) {
    delegate.unregisterClassLoader(ril);
  }

  public void registerModularClassLoader(ClassLoader ril) {
    delegate.registerModularClassLoader(ril);
  }

  /**
   * Resource and URL lookups need no interception and return whatever the delegate returns.
   */
  public URL[] getRebelURLs(ClassLoader ril) {
    return delegate.getRebelURLs(ril);
  }

  public URL[] getRebelURLs(ClassLoader ril, boolean onlyPrivate) {
    return delegate.getRebelURLs(ril, onlyPrivate);
  }

  public RebelSource[] getRebelSources(ClassLoader ril) {
    return delegate.getRebelSources(ril);
  }

  public ScanHelper getScanHelper(ClassLoader ril, String name) {
    return delegate.getScanHelper(ril, name);
  }

  public Class findReloadableClass(ClassLoader ril, String name) throws ClassNotFoundException {
    return delegate.findReloadableClass(ril, name);
  }

  public Class defineReloadableClass(ClassLoader ril, String name, byte[] b, ProtectionDomain pd) {
    return delegate.defineReloadableClass(ril, name, b, pd);
  }

  public boolean redefineReloadableClass(Class c, byte[] b) {
    return delegate.redefineReloadableClass(c, b);
  }

  public void redefineClasses(ClassDefinition[] definitions) {
    delegate.redefineClasses(definitions);
  }

  public boolean isResourceReplaced(ClassLoader ril, String name) {
    return delegate.isResourceReplaced(ril, name);
  }

  public URL findResource(ClassLoader ril, String name) {
    return delegate.findResource(ril, name);
  }

  public URL findRebelResource(ClassLoader ril, String name) {
    return delegate.findRebelResource(ril, name);
  }

  public Enumeration findResources(ClassLoader ril, String name) {
    return delegate.findResources(ril, name);
  }

  public Enumeration findRebelResources(ClassLoader ril, String name) {
    return delegate.findRebelResources(ril, name);
  }

  public Enumeration getTransparentResources(ClassLoader ril, String name) {
    return delegate.getTransparentResources(ril, name);
  }

  public URL getTransparentResource(ClassLoader ril, String name) {
    return delegate.getTransparentResource(ril, name);
  }

  public void recordClassResource(ClassLoader ril, String name, URL url) {
    delegate.recordClassResource(ril, name, url);
  }

  public void useSeparateCacheForClassesAndResources(ClassLoader ril) {
    delegate.useSeparateCacheForClassesAndResources(ril);
  }

  /**
   * Each addIntegrationProcessor overload intercepts before delegating, so the map is already set
   * when the delegate receives the processor; an unsuitable processor throws here and is never
   * registered.
   */
  public void addIntegrationProcessor(ClassLoader ril, String className, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(ril, className, cbp);
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(className, cbp);
  }

  public void addIntegrationProcessor(ClassLoader ril, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(ril, cbp);
  }

  public void addIntegrationProcessor(ClassBytecodeProcessor cbp, boolean bool) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(cbp, bool);
  }

  public void addIntegrationProcessor(ClassLoader ril, ClassBytecodeProcessor cbp, boolean bool) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(ril, cbp, bool);
  }

  public void addIntegrationProcessor(String[] str, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(str, cbp);
  }

  public void addIntegrationProcessor(ClassLoader ril, String[] str, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(ril, str, cbp);
  }

  /**
   * Removal needs no map and passes through directly.
   */
  public void removeIntegrationProcessor(ClassBytecodeProcessor cbp) {
    delegate.removeIntegrationProcessor(cbp);
  }

  public void removeIntegrationProcessors(ClassLoader ril) {
    delegate.removeIntegrationProcessors(ril);
  }

  /**
   * Boot-class processors registered by name are intercepted the same way as integration
   * processors.
   */
  public void addBootClassProcessor(String name, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addBootClassProcessor(name, cbp);
  }

  public void addBootClassProcessor(ClassBytecodeProcessor cbp) {
    delegate.addBootClassProcessor(cbp);
  }

  /**
   * Listener registration, plugin and reload switches, and security manager calls are forwarded
   * without change.
   */
  public void addClassLoaderDestructionListener(ClassLoader ril, ClassLoaderDestructionListener cldl) {
    delegate.addClassLoaderDestructionListener(ril, cldl);
  }

  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener cldl) {
    delegate.removeClassLoaderDestructionListener(cldl);
  }

  public boolean isCheckingPluginDependencies(ClassLoader ril) {
    return delegate.isCheckingPluginDependencies(ril);
  }

  public boolean isFilteringMissingMethods() {
    return delegate.isFilteringMissingMethods();
  }

  public void disablePlugins(ClassLoader ril) {
    delegate.disablePlugins(ril);
  }

  public void disableReloading(ClassLoader ril) {
    delegate.disableReloading(ril);
  }

  public void disableReloadDetection(ClassLoader ril) {
    delegate.disableReloadDetection(ril);
  }

  public void addAfterMainCallback(AfterMainCallback amc) {
    delegate.addAfterMainCallback(amc);
  }

  public void disableSecurityManager() {
    delegate.disableSecurityManager();
  }

  public void enableSecurityManager() {
    delegate.enableSecurityManager();
  }

  public URL getSystemResource(String str) {
    return delegate.getSystemResource(str);
  }

  public InputStream getSystemResourceAsStream(String str) {
    return delegate.getSystemResourceAsStream(str);
  }

  /**
   * Error reports go to the delegate with all three arguments unchanged.
   */
  public void reportError(Throwable te, String str, String str1) {
    delegate.reportError(te, str, str1);
  }

  /**
   * The overloads with an extra boolean flag pass it through untouched to the matching delegate
   * method.
   */
  public Class defineReloadableClass(ClassLoader ril, String name, byte[] b, ProtectionDomain pd, boolean vr) {
    return delegate.defineReloadableClass(ril, name, b, pd, vr);
  }

  public boolean redefineReloadableClass(Class c, byte[] b, boolean vr) {
    return delegate.redefineReloadableClass(c, b, vr);
  }

}
