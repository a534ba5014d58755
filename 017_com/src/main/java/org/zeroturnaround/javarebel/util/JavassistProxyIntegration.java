/*
 * Wraps the integration returned by IntegrationFactory.getInstance() and forwards each Integration
 * call to it. The one addition is a map from simple class names to fully qualified names. It is
 * filled at construction with common JDK types and this library's own types, and can be extended
 * through addImplicidImports. Most processor registrations first pass the processor to
 * interceptIntegrationProcessor. That method unwraps it to a JavassistClassBytecodeProcessor and
 * hands it the map before the delegate sees it. The same map instance is handed to each processor.
 */
package org.zeroturnaround.javarebel.util;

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
import org.zeroturnaround.javarebel.integration.support.AvoidDuplicatePatchingCBP;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.ClassBytecodeProcessorWrapper;
import org.zeroturnaround.javarebel.support.ScanHelper;

public class JavassistProxyIntegration implements Integration {

  /**
   * Set once in the constructor; every forwarded call goes to this same instance.
   */
  private final Integration delegate;
  /**
   * Key is the text after the last dot and value is the full name as given; capacity 50 only sizes
   * the initial table. A later entry with the same simple name replaces the earlier one.
   */
  private final Map/*<String, String>*/ implicidImports = new HashMap(50);

  public JavassistProxyIntegration() {
    delegate = IntegrationFactory.getInstance();

    // Both lists load during construction. These methods are final, so a subclass cannot change
    // what is loaded here, though it can add more names afterwards.
    addJavaBase();
    addRebelBase();
  }

  /**
   * Covers core JDK names and a servlet context type. "java.util.Map$Entry" is keyed as
   * "Map$Entry" because only dots split the name.
   */
  public final void addJavaBase() {
    addImplicidImports(
        new String[] {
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
        }
    );
  }

  /**
   * Names from this library's API, utility, monitor and watcher packages, keyed the same way.
   */
  public final void addRebelBase() {
    addImplicidImports(
        new String[] {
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
        }
    );
  }

  /**
   * Example: "java.lang.ref.WeakReference" becomes key "WeakReference". A name with no dot has
   * lastIndexOf -1 and is keyed by itself. A null array or element throws NullPointerException.
   */
  public void addImplicidImports(String[] imports) {
    for (int i = 0; i < imports.length; i++) {
      String importName = imports[i];
      String simpleName = importName.substring(importName.lastIndexOf('.')+1);
      implicidImports.put(simpleName, importName);
    }
  }

  /**
   * Follows getDelegate through ClassBytecodeProcessorWrapper layers. It stops at the first
   * non-wrapper, or at an AvoidDuplicatePatchingCBP, which is not unwrapped further. The processor
   * reached must be a JavassistClassBytecodeProcessor or the cast throws ClassCastException. A
   * null processor passes the cast but fails with NullPointerException on the call.
   */
  public void interceptIntegrationProcessor(ClassBytecodeProcessor processor) {
    ClassBytecodeProcessor base = processor;
    while (base instanceof ClassBytecodeProcessorWrapper && !(base instanceof AvoidDuplicatePatchingCBP))
      base = ((ClassBytecodeProcessorWrapper)base).getDelegate();

    ((JavassistClassBytecodeProcessor)base).setImplicitClassNames(implicidImports);
  }

  /**
   * From here on, each method forwards to the delegate with the same arguments and returns its
   * result. Only processor registrations add interception.
   */
  public void registerClassLoader(ClassLoader target, ClassResourceSource baseResource) {
    delegate.registerClassLoader(target, baseResource);
  }

  public void reinitializeClassLoader(ClassLoader target) {
    delegate.reinitializeClassLoader(target);
  }

  public void unregisterClassLoader(ClassLoader target) {
    delegate.unregisterClassLoader(target);
  }

  public void registerModularClassLoader(ClassLoader target) {
    delegate.registerModularClassLoader(target);
  }

  /**
   * Both overloads forward as is; the one-argument form is not rewritten into the two-argument one
   * here.
   */
  public URL[] getRebelURLs(ClassLoader target) {
    return delegate.getRebelURLs(target);
  }

  public URL[] getRebelURLs(ClassLoader target, boolean local) {
    return delegate.getRebelURLs(target, local);
  }

  public RebelSource[] getRebelSources(ClassLoader parent) {
    return delegate.getRebelSources(parent);
  }

  public ScanHelper getScanHelper(ClassLoader target, String resourceName) {
    return delegate.getScanHelper(target, resourceName);
  }

  public Class findReloadableClass(ClassLoader target, String name) throws ClassNotFoundException {
    return delegate.findReloadableClass(target, name);
  }

  /**
   * Defining and redefining classes forward unchanged, and the ondemand overloads at the end of
   * the class do the same.
   */
  public Class defineReloadableClass(ClassLoader target, String name, byte[] bytecode, ProtectionDomain pd) {
    return delegate.defineReloadableClass(target, name, bytecode, pd);
  }

  public boolean redefineReloadableClass(Class clazz, byte[] buffer) {
    return delegate.redefineReloadableClass(clazz, buffer);
  }

  public void redefineClasses(ClassDefinition[] definitions) {
    delegate.redefineClasses(definitions);
  }

  public boolean isResourceReplaced(ClassLoader classLoader, String name) {
    return delegate.isResourceReplaced(classLoader, name);
  }

  /**
   * Resource lookups of every variant go straight to the delegate, with nothing cached here.
   */
  public URL findResource(ClassLoader target, String name) {
    return delegate.findResource(target, name);
  }

  public URL findRebelResource(ClassLoader target, String name) {
    return delegate.findRebelResource(target, name);
  }

  public Enumeration findResources(ClassLoader target, String name) {
    return delegate.findResources(target, name);
  }

  public Enumeration findRebelResources(ClassLoader target, String name) {
    return delegate.findRebelResources(target, name);
  }

  public Enumeration getTransparentResources(ClassLoader target, String name) {
    return delegate.getTransparentResources(target, name);
  }

  public URL getTransparentResource(ClassLoader target, String name) {
    return delegate.getTransparentResource(target, name);
  }

  public void recordClassResource(ClassLoader target, String name, URL url) {
    delegate.recordClassResource(target, name, url);
  }

  public void useSeparateCacheForClassesAndResources(ClassLoader cl) {
    delegate.useSeparateCacheForClassesAndResources(cl);
  }

  /**
   * Interception runs before forwarding. A processor that fails the unwrap or cast throws here and
   * is never registered with the delegate.
   */
  public void addIntegrationProcessor(ClassLoader target, String className, ClassBytecodeProcessor processor) {
    interceptIntegrationProcessor(processor);
    delegate.addIntegrationProcessor(target, className, processor);
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    interceptIntegrationProcessor(processor);
    delegate.addIntegrationProcessor(className, processor);
  }

  public void addIntegrationProcessor(ClassLoader parent, ClassBytecodeProcessor processor) {
    interceptIntegrationProcessor(processor);
    delegate.addIntegrationProcessor(parent, processor);
  }

  /**
   * The restoreAfterMain flag is passed through untouched; this class only deals with the name
   * map.
   */
  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean restoreAfterMain) {
    interceptIntegrationProcessor(processor);
    delegate.addIntegrationProcessor(processor, restoreAfterMain);
  }

  public void addIntegrationProcessor(ClassLoader parent, ClassBytecodeProcessor processor, boolean restoreAfterMain) {
    interceptIntegrationProcessor(processor);
    delegate.addIntegrationProcessor(parent, processor, restoreAfterMain);
  }

  /**
   * Array forms intercept once for the whole array, since one processor serves all listed class
   * names.
   */
  public void addIntegrationProcessor(String className[], ClassBytecodeProcessor processor) {
    interceptIntegrationProcessor(processor);
    delegate.addIntegrationProcessor(className, processor);
  }

  public void addIntegrationProcessor(ClassLoader target, String className[], ClassBytecodeProcessor processor) {
    interceptIntegrationProcessor(processor);
    delegate.addIntegrationProcessor(target, className, processor);
  }

  /**
   * Removal forwards without touching the processor or the name map.
   */
  public void removeIntegrationProcessor(ClassBytecodeProcessor processor) {
    delegate.removeIntegrationProcessor(processor);
  }

  public void removeIntegrationProcessors(ClassLoader target) {
    delegate.removeIntegrationProcessors(target);
  }

  /**
   * The named boot class processor is intercepted like the other registrations.
   */
  public void addBootClassProcessor(String className, ClassBytecodeProcessor processor) {
    interceptIntegrationProcessor(processor);
    delegate.addBootClassProcessor(className, processor);
  }

  /**
   * Unlike the overload above, this form hands the processor to the delegate without
   * interceptIntegrationProcessor, so no cast is attempted.
   */
  public void addBootClassProcessor(ClassBytecodeProcessor processor) {
    delegate.addBootClassProcessor(processor);
  }

  /**
   * Listener, plugin, reload and security-manager methods below forward with no local state.
   */
  public void addClassLoaderDestructionListener(ClassLoader target, ClassLoaderDestructionListener listener) {
    delegate.addClassLoaderDestructionListener(target, listener);
  }

  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener listener) {
    delegate.removeClassLoaderDestructionListener(listener);
  }

  public boolean isCheckingPluginDependencies(ClassLoader target) {
    return delegate.isCheckingPluginDependencies(target);
  }

  public boolean isFilteringMissingMethods() {
    return delegate.isFilteringMissingMethods();
  }

  public void disablePlugins(ClassLoader target) {
    delegate.disablePlugins(target);
  }

  public void disableReloading(ClassLoader target) {
    delegate.disableReloading(target);
  }

  public void disableReloadDetection(ClassLoader target) {
    delegate.disableReloadDetection(target);
  }

  public void addAfterMainCallback(AfterMainCallback callback) {
    delegate.addAfterMainCallback(callback);
  }

  public void disableSecurityManager() {
    delegate.disableSecurityManager();
  }

  public void enableSecurityManager() {
    delegate.enableSecurityManager();
  }

  /**
   * System resource lookups forward to the delegate and never consult the name map.
   */
  public URL getSystemResource(String name) {
    return delegate.getSystemResource(name);
  }

  public InputStream getSystemResourceAsStream(String name) {
    return delegate.getSystemResourceAsStream(name);
  }

  /**
   * Error reporting forwards the same throwable, message and version string.
   */
  public void reportError(Throwable e, String message, String version) {
    delegate.reportError(e, message, version);
  }

  /**
   * Overloads taking ondemand forward every argument, including the flag, unchanged.
   */
  public Class defineReloadableClass(ClassLoader target, String name, byte[] bytecode, ProtectionDomain pd, boolean ondemand) {
    return delegate.defineReloadableClass(target, name, bytecode, pd, ondemand);
  }

  public boolean redefineReloadableClass(Class clazz, byte[] buffer, boolean ondemand) {
    return delegate.redefineReloadableClass(clazz, buffer, ondemand);
  }

}
