/*
 * Wraps the Integration returned by IntegrationFactory and forwards every call to it, with one
 * extra step. Before a bytecode processor reaches the delegate through any addIntegrationProcessor
 * overload or the named addBootClassProcessor, interceptIntegrationProcessor walks down the
 * processor's proxy chain. It then hands the innermost processor a table that maps short class
 * names to fully qualified ones. The constructor fills the table from two fixed lists, and
 * addImplicidImports can extend it. The same map object is handed to every intercepted processor.
 */
package org.zeroturnaround.javarebel.util;

import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.AfterMainCallback;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassBytecodeProcessorCache;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.support.AvoidDuplicatePatchingCBP;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.ProxyClassBytecodeProcessor;
import org.zeroturnaround.javarebel.support.ScanHelper;

/**
 * Only the processor-registering methods do extra work; all other Integration methods return
 * exactly what the wrapped instance returns.
 */
public class JavassistProxyIntegration implements Integration {

  /**
   * Set once in the constructor, so every forwarded call reaches the same underlying instance and
   * this wrapper keeps no class-loader state of its own.
   */
  private final Integration delegate;

  /**
   * Keyed by simple name, with the fully qualified name as value, e.g. "Map$Entry" maps to
   * "java.util.Map$Entry". A later entry with the same key replaces the earlier one.
   */
  private final Map<String, String> implicidImports = new HashMap<String, String>(50);

  /**
   * The delegate is fetched first, then both lists are loaded, so the table is full before any
   * processor can be intercepted through this object.
   */
  public JavassistProxyIntegration() {
    delegate = IntegrationFactory.getInstance();
    addJavaBase();
    addRebelBase();
  }


  /**
   * Declared final, so a subclass cannot change what the constructor puts in the table. Nested
   * types are given in binary form with $, so the key for the entry type of Map is "Map$Entry"
   * rather than "Entry".
   */
  public final void addJavaBase() {
    addImplicidImports(new String[] {
        "java.lang.Object",
        "java.lang.System",
        "java.lang.String",
        "java.lang.StringBuffer",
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
   * Loaded after the Java list, so a duplicate simple name here would overwrite the Java entry;
   * the two lists as written share no simple names.
   */
  public final void addRebelBase() {
    addImplicidImports(new String[] {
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
   * The key is everything after the last dot: "java.lang.String" gives "String". A name with no
   * dot makes lastIndexOf return -1, so the key is the whole string. A null array or a null
   * element throws NullPointerException.
   */
  public void addImplicidImports(String[] imports) {
    for (String imp : imports)
      implicidImports.put(imp.substring(imp.lastIndexOf('.') + 1), imp);
  }

  /**
   * Follows getDelegate() through nested proxies, but stops at the first AvoidDuplicatePatchingCBP
   * even though it is a proxy too. Whatever the loop stops on is cast to
   * JavassistClassBytecodeProcessor, and anything else throws ClassCastException. Because callers
   * run this before calling the delegate, that exception leaves the processor unregistered. A null
   * cbp passes both the loop and the cast, then throws NullPointerException on the
   * setImplicitClassNames call.
   */
  public void interceptIntegrationProcessor(ClassBytecodeProcessor cbp) {
    // unwrap proxy processors down to the underlying Javassist processor
    while(cbp instanceof ProxyClassBytecodeProcessor && !(cbp instanceof AvoidDuplicatePatchingCBP))
      cbp = ((ProxyClassBytecodeProcessor)cbp).getDelegate();
    ((JavassistClassBytecodeProcessor)cbp).setImplicitClassNames(implicidImports);
  }

  /**
   * From here on most methods only forward. The ones that add processors call
   * interceptIntegrationProcessor first.
   */
  public void registerClassLoader(ClassLoader cl, ClassResourceSource crs) {
    delegate.registerClassLoader(cl, crs);
  }

  public void reinitializeClassLoader(ClassLoader cl) {
    delegate.reinitializeClassLoader(cl);
  }

  public void unregisterClassLoader(ClassLoader cl) {
    delegate.unregisterClassLoader(cl);
  }

  public void registerModularClassLoader(ClassLoader cl) {
    delegate.registerModularClassLoader(cl);
  }

  public URL[] getRebelURLs(ClassLoader cl) {
    return delegate.getRebelURLs(cl);
  }

  public URL[] getRebelURLs(ClassLoader cl, boolean deep) {
    return delegate.getRebelURLs(cl, deep);
  }

  public RebelSource[] getRebelSources(ClassLoader cl) {
    return delegate.getRebelSources(cl);
  }

  public ScanHelper getScanHelper(ClassLoader cl, String nameRegexp) {
    return delegate.getScanHelper(cl, nameRegexp);
  }

  public Class<?> findReloadableClass(ClassLoader cl, String name) throws ClassNotFoundException {
    return delegate.findReloadableClass(cl, name);
  }

  public Class<?> defineReloadableClass(ClassLoader cl, String name, byte[] bytes, ProtectionDomain pd) {
    return delegate.defineReloadableClass(cl, name, bytes, pd);
  }

  public boolean redefineReloadableClass(Class<?> rebeled, byte[] bytecode) {
    return delegate.redefineReloadableClass(rebeled, bytecode);
  }

  public void redefineClasses(ClassDefinition... definitions) {
    delegate.redefineClasses(definitions);
  }

  public boolean isResourceReplaced(ClassLoader cl, String path) {
    return delegate.isResourceReplaced(cl, path);
  }

  public URL findResource(ClassLoader cl, String path) {
    return delegate.findResource(cl, path);
  }

  public URL findRebelResource(ClassLoader cl, String path) {
    return delegate.findRebelResource(cl, path);
  }

  public Enumeration<URL> findResources(ClassLoader cl, String path) {
    return delegate.findResources(cl, path);
  }

  public Enumeration<URL> findRebelResources(ClassLoader cl, String path) {
    return delegate.findRebelResources(cl, path);
  }

  public Enumeration<URL> getTransparentResources(ClassLoader cl, String path) {
    return delegate.getTransparentResources(cl, path);
  }

  public URL getTransparentResource(ClassLoader cl, String path) {
    return delegate.getTransparentResource(cl, path);
  }

  public void recordClassResource(ClassLoader cl, String className, URL url) {
    delegate.recordClassResource(cl, className, url);
  }

  public void useSeparateCacheForClassesAndResources(ClassLoader cl) {
    delegate.useSeparateCacheForClassesAndResources(cl);
  }

  /**
   * Every add overload follows this order: set the names, then register. The delegate therefore
   * receives the processor already configured.
   */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(cl, className, cbp);
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(className, cbp);
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(cl, cbp);
  }

  /**
   * The boolean is passed through unchanged; the delegate decides what it means.
   */
  public void addIntegrationProcessor(ClassBytecodeProcessor cbp, boolean craete) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(cbp, craete);
  }

  public void addIntegrationProcessor(ClassLoader cl, ClassBytecodeProcessor cbp, boolean craete) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(cl, cbp, craete);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(classNames, cbp);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addIntegrationProcessor(cl, classNames, cbp);
  }

  /**
   * Removal forwards without unwrapping, since nothing on the processor needs setting.
   */
  public void removeIntegrationProcessor(ClassBytecodeProcessor cbp) {
    delegate.removeIntegrationProcessor(cbp);
  }

  public void removeIntegrationProcessors(ClassLoader cl) {
    delegate.removeIntegrationProcessors(cl);
  }

  /**
   * The variant that takes a class name is intercepted the same way as the add overloads.
   */
  public void addBootClassProcessor(String className, ClassBytecodeProcessor cbp) {
    interceptIntegrationProcessor(cbp);
    delegate.addBootClassProcessor(className, cbp);
  }

  /**
   * Unlike the named overload above, this one hands cbp to the delegate without setting its
   * implicit class names.
   */
  public void addBootClassProcessor(ClassBytecodeProcessor cbp) {
    delegate.addBootClassProcessor(cbp);
  }

  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener cldl) {
    delegate.addClassLoaderDestructionListener(cl, cldl);
  }

  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener cldl) {
    delegate.removeClassLoaderDestructionListener(cldl);
  }

  public boolean isCheckingPluginDependencies(ClassLoader cl) {
    return delegate.isCheckingPluginDependencies(cl);
  }

  public boolean isFilteringMissingMethods() {
    return delegate.isFilteringMissingMethods();
  }

  public void disablePlugins(ClassLoader cl) {
    delegate.disablePlugins(cl);
  }

  public void disableReloading(ClassLoader cl) {
    delegate.disableReloading(cl);
  }

  public void disableReloadDetection(ClassLoader cl) {
    delegate.disableReloadDetection(cl);
  }

  public void addAfterMainCallback(AfterMainCallback cb) {
    delegate.addAfterMainCallback(cb);
  }

  public void disableSecurityManager() {
    delegate.disableSecurityManager();
  }

  public void enableSecurityManager() {
    delegate.enableSecurityManager();
  }

  public void reportError(Throwable e, String type, String message) {
    delegate.reportError(e, type, message);
  }

  /**
   * The overloads that take an extra flag forward it untouched, just like their shorter forms.
   */
  public Class<?> defineReloadableClass(ClassLoader cl, String name, byte[] bytes, ProtectionDomain pd, boolean flag) {
    return delegate.defineReloadableClass(cl, name, bytes, pd, flag);
  }

  public boolean redefineReloadableClass(Class<?> rebeled, byte[] bytecode, boolean flag) {
    return delegate.redefineReloadableClass(rebeled, bytecode, flag);
  }

  public ClassBytecodeProcessorCache getClassBytecodeProcessorCache() {
    return delegate.getClassBytecodeProcessorCache();
  }
}
