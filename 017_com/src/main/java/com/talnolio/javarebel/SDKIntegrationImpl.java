/*
 * Connects the integration calls to per-loader runtime state and to bytecode processing. Loader
 * methods look up the ClassLoaderState through RebelRuntimeHelper and delegate to it; if the
 * loader has no state they return null, false or nothing. Processors are kept in three static
 * stores: a global list, a per-loader list held as a ClassLoaderAttributes attribute, and a
 * managed list. runBytecodeProcessors and processManagedClass apply them while the MonitorLock
 * level is dropped and restored. Registrations by class name first pass a grey-list check, and
 * destruction listeners are kept per loader and run once by runDestructionListeners.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.RuntimeInstall;

import java.io.IOException;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Implementation of the {@link Integration} SDK entry point.
 */
public class SDKIntegrationImpl implements Integration {
  /**
   * Attribute key for each loader's ProcessorList; getProcessors and removeIntegrationProcessor
   * must both use it.
   */
  private static final String STORE_CBP_KEY = "cbps";

  /**
   * Processors registered with checked=true, run only by processManagedClass. Iteration reads a
   * snapshot, so adding or removing a processor during a pass does not affect that pass.
   */
  private static final List          managedCbpList = new CopyOnWriteArrayList();
  /**
   * Processors applied for every loader, both for all classes and keyed by slash-separated class
   * name.
   */
  private static final ProcessorList globalProcessors = new ProcessorList(null);
  /**
   * Loaders given to registerModularClassLoader; the set is wrapped as synchronized, so add and
   * contains from different threads are serialized.
   */
  private static final Set       modularClassLoaders = Collections.synchronizedSet(WeakUtil.createWeakHashSet());

  /**
   * Volatile, so a value set by setPartnerPlatform is seen by other threads that call
   * isPartnerPlatform.
   */
  private volatile boolean       isPartnerPlatform;

  /**
   * Returns the loader's ProcessorList, creating and storing an empty one on first use. Locking
   * the attributes object makes the check and the create one step, so two threads cannot store
   * different lists for the same loader.
   */
  private static ProcessorList getProcessors(ClassLoader cl) {
    final ClassLoaderAttributes attr = ClassLoaderAttributes.forLoader(cl);
    synchronized(attr) {
      ProcessorList cbps = (ProcessorList)attr.getAttribute(STORE_CBP_KEY);
      if (cbps == null) {
        cbps = new ProcessorList(null);
        attr.setAttribute(STORE_CBP_KEY, cbps);
      }
      return cbps;
    }
  }

  /**
   * Registers the class loader together with its class resource source.
   *
   * @param classLoader
   * @param classSource
   */
  public void registerClassLoader(ClassLoader classLoader, ClassResourceSource classSource) {
    RebelClassLoaderRegistry.registerRebelClassLoader(classLoader, classSource);
  }

  /**
   * Reinitializes the resources of a registered class loader.
   */
  public void reinitializeClassLoader(ClassLoader loader) {
    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(loader);
    if (cls == null) return;
    cls.resources().reinitialize();
  }

  /**
   * Destroys the runtime state of a registered class loader, if there is one.
   *
   * @param classLoader
   */
  public void unregisterClassLoader(ClassLoader classLoader) {
    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(classLoader);
    if (cls == null) return;
    cls.destroy();
  }

  /**
   * Remembers a Java 9 modular class loader.
   */
  public void registerModularClassLoader(ClassLoader classLoader) {
    modularClassLoaders.add(classLoader);
  }

  public static boolean isModularClassLoader(ClassLoader loader) {
    return modularClassLoaders.contains(loader);
  }

  public URL[] getRebelURLs(ClassLoader classLoader) {
    return getRebelURLs(classLoader, false);
  }

  /**
   * With noPatterns true, sources that have patterns are left out.
   */
  public URL[] getRebelURLs(ClassLoader classLoader, boolean noPatterns) {
    return toURLs(getRebelSources(classLoader), noPatterns);
  }

  /**
   * Converts each kept source's file to a URL. Returns null, never an empty array, when sources is
   * null or nothing is kept. Example: with sources A (has patterns) and B (none) and noPatterns
   * true, only B's URL is returned; with only A, the result is null.
   */
  static URL[] toURLs(final RebelSource[] sources, boolean noPatterns) {
    if (sources == null) return null;
    final List urls = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      RebelSource src = (RebelSource)sources[i];
      if (!noPatterns || !src.hasPatterns()) {
        urls.add(FileUrls.toUrl(src.getFile()));
      }
    }
    if (RebelLogger.isTraceEnabled()) RebelLogger.trace("Rebel source URLs found: " + urls);
    return urls.isEmpty() ? null : (URL[])urls.toArray(new URL[urls.size()]);
  }

  public RebelSource[] getRebelSources(ClassLoader loader) {
    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(loader);
    if (cls == null) return null;
    return cls.resources().getRebelSources();
  }

  /**
   * Returns null for a null name or for a loader without runtime state; otherwise the state loads
   * the class.
   */
  public Class findReloadableClass(ClassLoader loader, String name) throws ClassNotFoundException {
    if (name == null) return null;

    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(loader);
    if (cls == null) return null;

    // Saves the MonitorLock level, exits that many levels for the load, and re-enters the same
    // count in finally, so the level is restored even if loading throws.
    int count = MonitorLock.level();
    MonitorLock.exit(count);
    try {
      return cls.loadReloadableClass(name);
    } finally {
      MonitorLock.enter(count);
    }
  }

  public Class defineReloadableClass(ClassLoader loader, String name, byte[] bytes, ProtectionDomain pd) {
    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(loader);
    if (cls == null) return null;
    return cls.define(name, bytes, pd);
  }

  /**
   * Returns false without defining anything when the class's loader has no state or the state
   * refuses the class. Otherwise the new bytes are defined under the class's name with no
   * protection domain.
   */
  public boolean redefineReloadableClass(Class clazz, byte[] bytes) {
    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(clazz.getClassLoader());
    if (cls == null) return false;

    if (!cls.isRedefinable(clazz)) return false;

    cls.define(clazz.getName(), bytes, null);

    return true;
  }

  public boolean isResourceReplaced(ClassLoader loader, String name) {
    // Returns false whenever MonitorLock reports resource activity, before any state lookup.
    if (MonitorLock.isResourceActive()) return false;

    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(loader);
    if (cls == null) return false;
    return cls.resources().hasReplacedResource();
  }


  public URL findResource(ClassLoader loader, String name) {
    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(loader);
    if (cls == null) return null;
    return cls.resources().findResource(name);
  }

  public Enumeration findResources(ClassLoader loader, String name) {
    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(loader);
    if (cls == null) return null;
    return cls.resources().findResources(name);
  }

  public Enumeration findRebelResources(ClassLoader loader, String name) {
    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(loader);
    if (cls == null) return null;
    return cls.resources().findRebelResources(name);
  }

  /**
   * Calls the loader's own getResources between MonitorLock.enterResource and exitResource.
   * exitResource runs in finally, and an IOException is rethrown wrapped in a RuntimeException.
   */
  public Enumeration getTransparentResources(ClassLoader loader, String name) {
    MonitorLock.enterResource();
    try {
      return loader.getResources(name);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      MonitorLock.exitResource();
    }
  }

  public void recordClassResource(ClassLoader loader, String name, URL url) {
    ClassLoaderState cls = RebelRuntimeHelper.getRuntime(loader);
    if (cls == null) return;
    // Turns a dotted class name into a resource path: com.a.B becomes com/a/B.class.
    cls.resources().record(name.replace('.', '/') + ".class", url);
  }

  /**
   * Only names in GreyList.NAMES are checked. The class at caller-stack index 4 is taken as the
   * plugin, so the call depth between the plugin and this method matters. Fewer than five frames,
   * or an unsigned plugin, raises SecurityException.
   */
  private void checkGreyList(String name) {
    if (!GreyList.NAMES.contains(name)) return;

    Class[] classes = CallerStack.classes();
    if (classes.length < 5) throw new SecurityException();
    String pl = classes[4].getName();

    RebelLogger.traceCrypt("Plugin '" + pl + "' accessing greylisted class '" + name + "'.");

    if (!PluginDependencyChecker.isSignedPlugin(pl)) {
      throw new SecurityException("Only signed plugins can change '" + name + "'.");
    }
  }

  public void addIntegrationProcessor(String clazzName, ClassBytecodeProcessor cbp) {
    // The check uses dotted names and the store uses slash names: com/a/B is checked as com.a.B
    // and stored as com/a/B.
    checkGreyList(clazzName.replace('/', '.'));
    globalProcessors.add(clazzName.replace('.', '/'), cbp);
  }

  public void addIntegrationProcessor(ClassLoader loader, String clazzName, ClassBytecodeProcessor cbp) {
    checkGreyList(clazzName.replace('/', '.'));
    getProcessors(loader).add(clazzName.replace('.', '/'), cbp);
  }

  /**
   * Each name is checked and then added in turn, so names before a rejected one stay registered.
   */
  public void addIntegrationProcessor(String[] clazzNames, ClassBytecodeProcessor cbp) {
    for (int i = 0; i < clazzNames.length; i++) {
      checkGreyList(clazzNames[i].replace('/', '.'));
      globalProcessors.add(clazzNames[i].replace('.', '/'), cbp);
    }
  }

  public void addIntegrationProcessor(ClassLoader loader, String[] clazzNames, ClassBytecodeProcessor cbp) {
    for (int i = 0; i < clazzNames.length; i++) {
      checkGreyList(clazzNames[i].replace('/', '.'));
      getProcessors(loader).add(clazzNames[i].replace('.', '/'), cbp);
    }
  }

  /**
   * Registers the processor for all classes of this loader, with no grey-list check.
   */
  public void addIntegrationProcessor(ClassLoader loader, ClassBytecodeProcessor cbp) {
    getProcessors(loader).add(cbp);
  }

  /**
   * With checked=true the processor goes to the managed list run by processManagedClass; otherwise
   * it runs for every class of every loader.
   */
  public void addIntegrationProcessor(ClassBytecodeProcessor cbp, boolean checked) {
    if (checked)
      managedCbpList.add(cbp);
    else
      globalProcessors.add(cbp);
  }

  /**
   * Removes the processor from the global and managed lists and from each loader list reached
   * through ClassLoaderAttributes.all(); loaders without a list are skipped.
   */
  public void removeIntegrationProcessor(ClassBytecodeProcessor cbp) {
    globalProcessors.remove(cbp);
    managedCbpList.remove(cbp);
    List attributes = ClassLoaderAttributes.all();
    for (Iterator i = attributes.iterator(); i.hasNext(); ) {
      ProcessorList processors = (ProcessorList)((ClassLoaderAttributes)i.next()).getAttribute(STORE_CBP_KEY);
      if (processors != null) processors.remove(cbp);
    }
  }

  public void addBootClassProcessor(String clazzName, ClassBytecodeProcessor cbp) {
    // Does nothing, not even the grey-list check, when ClassRedefiner is unavailable.
    if (!ClassRedefiner.isAvailable()) return;
    checkGreyList(clazzName.replace('/', '.'));
    ClassRedefiner.addProcessor(clazzName.replace('.', '/'), cbp);
  }

  /**
   * Applies processors in a fixed order, each stage taking the previous output: global all-class,
   * loader all-class, global by name, loader by name, then the loader's state when runRebeller is
   * set, then the main-class transform while processMain holds. Returns the input unchanged when
   * MonitorLock reports instrumentation active for the name.
   */
  public static byte[] runBytecodeProcessors(ClassLoader loader, String name, byte[] bytes, boolean runRebeller) {
    if (MonitorLock.isInstrumentActive(name)) return bytes;

    ProfileTimer timer = ProfileTimer.start("runBytecodeProcessors");
    // The MonitorLock level is dropped for processing and restored in finally, before the timer
    // stops.
    int count = MonitorLock.level();
    MonitorLock.exit(count);
    try {
      byte[] result = bytes;
      result = runProcessors(loader, name, result, globalProcessors.getAll(),          false);
      result = runProcessors(loader, name, result, getProcessors(loader).getAll(),      false);
      result = runProcessors(loader, name, result, globalProcessors.get(name),          true);
      result = runProcessors(loader, name, result, getProcessors(loader).get(name),     true);

      if (runRebeller) {
        // Find appropriate ClassLoaderState and process the class.
        ClassLoaderState cls = RebelRuntimeHelper.getRuntime(loader);
        // The state gets the dotted form of the name.
        if (cls != null) result = cls.processReloadableClass(name.replace('/', '.'), result);
      }
      if (processMain(name)) {
        // flags ends up 4, or 6 for org/jboss/modules/Main.
        int flags = 4;
        if ("org/jboss/modules/Main".equals(name)) {
          flags |= 2;
        }
        result = BytecodeTransformer.transform(loader, result, new MainClassProcessor(), true,
          1, flags);
      }

      return result;
    } finally {
      MonitorLock.enter(count);
      // The timer is stopped only when ProfileTimer.start returned one.
      if (null != timer) timer.stop();
    }
  }

  /**
   * True until RuntimeInstall.main_called is set, and never for
   * com/sun/enterprise/server/PELaunch.
   */
  private static boolean processMain(String name) {
    return !RuntimeInstall.main_called
        && !"com/sun/enterprise/server/PELaunch".equals(name);
  }

  /**
   * A null list runs nothing, and the bytes pass through unchanged.
   */
  private static byte[] runProcessors(ClassLoader loader, String name, byte[] bytes, List processors, boolean log) {
    if (processors != null) {
      for (Iterator i = processors.iterator(); i.hasNext(); ) {
        ClassBytecodeProcessor cbp = (ClassBytecodeProcessor)i.next();
        bytes = runProcessor(loader, name, bytes, cbp, true);
      }
    }
    return bytes;
  }

  /**
   * A change is found by reference, not content. A new array counts as processed and is logged
   * even if its contents are equal, while the same array returned counts as unchanged.
   * RebelClassNotFoundError propagates; any other failure is logged and the input bytes are kept,
   * and a failure while logging is ignored. A null result for non-null input is warned about with
   * a stack trace and is still passed on as the new bytes.
   */
  private static byte[] runProcessor(ClassLoader loader, String name, byte[] bytes, ClassBytecodeProcessor cbp, boolean log) {
    byte[] result = bytes;
    try {
      result = cbp.process(loader, name, bytes);
    } catch (RebelClassNotFoundError e) {
      throw e;
    } catch (Throwable t) {
      try {
        RebelLogger.echoPrefix("Class '" + name + "' could not be processed by '" + MiscUtil.identityToString(cbp.getClass()) + "':");
        RebelLogger.errorEcho(t);
      } catch (Throwable ex) {
        // reporting the failure failed as well; ignore
      }
    }
    // a processor returning null is suspicious, so warn about it
    if (null == result && null != bytes) {
      RebelLogger.log("WARNING: CBP "+MiscUtil.identityToString(cbp.getClass())+" returned null");
      RebelLogger.error(new Exception());
    }
    if (result != bytes) {
      bytes = result;
      if (log) ClassTracker.record("Class:" + name);
      if (RebelLogger.isEnabled()) {
        RebelLogger.log("Class '" + name + "' processed by '" + MiscUtil.identityToString(cbp.getClass()) + "'.");
      }
    }
    return bytes;
  }

  /**
   * Runs only the managed list and returns the input at once when that list is empty. A failing
   * processor is logged and skipped, and the next one gets the last result that succeeded. The
   * MonitorLock level is dropped and restored as in runBytecodeProcessors.
   */
  public static byte[] processManagedClass(ClassLoader loader, String name, byte[] bytes) {
    if (0 == managedCbpList.size()) return bytes;
    byte[] result = bytes;
    int count = MonitorLock.level();
    MonitorLock.exit(count);
    try {
      for (Iterator i = managedCbpList.iterator(); i.hasNext(); ) {
        ClassBytecodeProcessor cbp = ((ClassBytecodeProcessor)i.next());
        try {
          result = cbp.process(loader, name, result);
        } catch (Throwable t) {
          RebelLogger.echoPrefix("Class '" + name + "' could not be processed by '" + MiscUtil.identityToString(cbp.getClass()) + "':");
          RebelLogger.errorEcho(t);
        }
      }
      return result;
    } finally {
      MonitorLock.enter(count);
    }
  }

  /**
   * Registers, for the named class, a processor that wraps a TransparentClassProcessor bound to
   * this instance; the name still passes the grey-list check.
   */
  public void makeTransparent(String clazzname) {
    ClassBytecodeProcessor cbp = new RebelBytecodeProcessor(new TransparentClassProcessor(this));
    addIntegrationProcessor(clazzname, cbp);
  }

  /**
   * Listener sets per loader. WeakHashMap keys let an entry go once its loader is collected;
   * single calls go through the synchronized map, and compound steps lock it explicitly.
   */
  private static final Map destructionListeners = Collections.synchronizedMap(new WeakHashMap());

  /**
   * Creates the loader's set on first use under the map lock; the set keeps insertion order and
   * ignores duplicates.
   */
  private static Collection getDestructionListenersList(ClassLoader loader) {
    synchronized (destructionListeners) {
      Collection result = (Collection) destructionListeners.get(loader);
      if (result == null) {
        result = Collections.synchronizedSet(new LinkedHashSet()); // preserve order
        destructionListeners.put(loader, result);
      }
      return result;
    }
  }

  public void addClassLoaderDestructionListener(ClassLoader loader, ClassLoaderDestructionListener listener) {
    // A null loader is ignored, and only a newly added listener is logged.
    if (loader == null) return;
    if (getDestructionListenersList(loader).add(listener)) {
      if (RebelLogger.isEnabled())
        RebelLogger.log("Registered destruction listener '" + MiscUtil.dumpToString(listener) + "' for '" + MiscUtil.identityToString(loader) + "'.");
    }
  }

  /**
   * Removes the listener from every loader's set while holding the map lock, so the entry
   * iteration cannot clash with changes made through the synchronized map.
   */
  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener listener) {
    synchronized (destructionListeners) {
      for (Iterator i = destructionListeners.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry e = (Map.Entry) i.next();
        ClassLoader loader = (ClassLoader) e.getKey();
        if (((Collection)e.getValue()).remove(listener)) {
          RebelLogger.log("Removed destruction listener '" + MiscUtil.dumpToString(listener) + "' for '" + MiscUtil.identityToString(loader) + "'.");
        }
      }
    }
  }

  public static void runDestructionListeners(ClassLoader loader) {
    // Removing the entry first means each loader's listeners run once, and later registrations
    // start a new set.
    Collection listeners = (Collection) destructionListeners.remove(loader);
    if (listeners == null) return;

    // call listeners
    for (Iterator i = listeners.iterator(); i.hasNext(); ) {
      ClassLoaderDestructionListener crl = (ClassLoaderDestructionListener)i.next();
      // A failing listener is logged and the rest still run, in registration order.
      try {
        crl.onDestroy(loader);
      } catch (Throwable t) {
        RebelLogger.echoPrefix("An error occured in a "+ RebelEnvironment.getProductName() +" plugin while handling a class loader destroy event:");
        RebelLogger.errorEcho(t);
      }
    }
  }

  public boolean isCheckingPluginDependencies(ClassLoader loader) {
    return PluginDependencyChecker.isEnabledFor(loader);
  }

  public void setPartnerPlatform(boolean partnerPlatform) {
    isPartnerPlatform = partnerPlatform;
  }

  public boolean isPartnerPlatform() {
    return isPartnerPlatform;
  }
}
