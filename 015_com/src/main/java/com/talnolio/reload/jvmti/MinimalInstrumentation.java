/*
 * Implements Instrumentation so that class enumeration, redefinition, retransformation and
 * native-method prefixing go to native methods, while the registered transformers are kept and run
 * in Java. Two arrays hold the transformer chains, one for ordinary transformers and one for
 * retransform-capable ones. A boolean passed to either transform entry point picks the chain. Each
 * transformer's non-null output feeds the next, and null comes back when no transformer replaced
 * the bytes. Redefinition and retransformation are bracketed by RedefinitionGuard enter and exit
 * calls. redefineModule validates and copies every argument before applying any change through
 * jdk.internal.module.Modules.
 */
package com.talnolio.reload.jvmti;

import com.talnolio.javarebel.PremainLauncher;
import com.talnolio.jrebelbase.ModuleUtil;
import com.talnolio.jrebelbase.util.BootstrapPathHolder;
import com.talnolio.jrebelbase.util.RedefinitionGuard;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.lang.instrument.UnmodifiableModuleException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import jdk.internal.module.Modules;

/**
 * Instrumentation backed by native methods; registered transformers are applied in Java.
 */
public class MinimalInstrumentation implements Instrumentation {

  /**
   * Chain applied when the class is not yet loaded, or when isRetransformer is false. It is
   * replaced by a new array on each add rather than changed in place, so a loop already iterating
   * the old array is not affected.
   */
  protected ClassFileTransformer[] transformers = new ClassFileTransformer[0];
  /**
   * Chain applied to already-loaded classes, or when isRetransformer is true; filled only by
   * addTransformer with canRetransform true.
   */
  protected ClassFileTransformer[] retransformTransformers = new ClassFileTransformer[0];

  /**
   * Package-private, so only code in this package can create an instance.
   */
  MinimalInstrumentation() {

  }

  /**
   * The system property and bootstrap path are set before premain is launched, so both are already
   * in place when the agent's premain runs; this instance is what the agent receives.
   */
  public void loadClassAndCallPremain(String agentArgs, String className, String agentJar, String bootstrapPath) throws Throwable {
    System.setProperty("rebel.native.image", agentJar);
    BootstrapPathHolder.setBootstrapPath(bootstrapPath);
    PremainLauncher.loadAndCallPremain(className, this);
  }

  /**
   * Applies all registered transformers to given bytecode.
   */
  public byte[] transform(ClassLoader classLoader, String classname, Class<?> aClass, ProtectionDomain protectionDomain, byte[] bytes, boolean classIsAlreadyLoaded) {
    byte[] result;
    // The flag picks the chain: false uses transformers, true uses retransformTransformers.
    if (!classIsAlreadyLoaded) {
      result = applyTransformation(transformers, classLoader, classname, aClass, protectionDomain, bytes);
    } else {
      result = applyTransformation(retransformTransformers, classLoader, classname, aClass, protectionDomain, bytes);
    }
    // Identity comparison: if no transformer returned a non-null array, bytes is still the
    // caller's array and null is returned to signal no change. A new array with identical content
    // still counts as a change.
    return result != bytes ? result : null;
  }

  /**
   * Transformers run in registration order, each receiving the previous output. Null keeps the
   * current bytes, and a throw is swallowed so later transformers still run. Example: A returns
   * null, B returns b1, C throws, giving b1.
   */
  private static byte[] applyTransformation(ClassFileTransformer[] transformers, ClassLoader classLoader, String classname, Class<?> aClass,
                                            ProtectionDomain protectionDomain, byte[] bytes) {
    for (ClassFileTransformer ft : transformers) {
      try {
        byte[] result = ft.transform(classLoader, classname, aClass, protectionDomain, bytes);
        if (result != null) {
          bytes = result;
        }
      } catch (Throwable t) {
        // exceptions thrown by transformers are ignored
      }
    }
    return bytes;
  }

  @Override
  public void addTransformer(ClassFileTransformer transformer) {
    // Without a flag the transformer joins the ordinary chain, not the retransform one.
    addTransformer(transformer, false);
  }

  @Override
  public synchronized void addTransformer(ClassFileTransformer transformer, boolean canRetransform) {
    // Synchronized so two concurrent adds cannot both copy the same old array and lose one
    // registration.
    if (canRetransform) {
      retransformTransformers = addTransformer(transformer, retransformTransformers);
    } else {
      transformers = addTransformer(transformer, transformers);
    }
  }

  /**
   * Appends at the end, so application order equals registration order; adding the same
   * transformer twice makes it run twice.
   */
  private static ClassFileTransformer[] addTransformer(ClassFileTransformer transformer, ClassFileTransformer[] transformers) {
    ClassFileTransformer[] newTransformers = new ClassFileTransformer[transformers.length + 1];
    System.arraycopy(transformers, 0, newTransformers, 0, transformers.length);
    newTransformers[transformers.length] = transformer;
    return newTransformers;
  }

  @Override
  public boolean isRedefineClassesSupported() {
    return true;
  }

  @Override
  public boolean isNativeMethodPrefixSupported() {
    return true;
  }

  @Override
  public boolean isRetransformClassesSupported() {
    return true;
  }

  @Override
  public boolean removeTransformer(ClassFileTransformer transformer) {
    // With removal unsupported, a transformer stays in its chain for the life of this instance.
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  @Override
  public Class<?>[] getAllLoadedClasses() {
    return getAllLoadedClassesImpl();
  }

  private native Class<?>[] getAllLoadedClassesImpl();

  @Override
  public void redefineClasses(ClassDefinition... definitions) throws ClassNotFoundException, UnmodifiableClassException {
    // enterRedefine is called once per definition, and exitRedefine once in finally, whether the
    // native call returns or throws. A null array skips registration but still reaches the native
    // call.
    if (definitions != null) {
      for (ClassDefinition classDefinition : definitions) {
        RedefinitionGuard.enterRedefine(classDefinition.getDefinitionClass());
      }
    }
    try {
      redefineClassesImpl(definitions);
    } finally {
      RedefinitionGuard.exitRedefine();
    }
  }

  private native void redefineClassesImpl(ClassDefinition... definitions) throws ClassNotFoundException, UnmodifiableClassException;

  @Override
  public void setNativeMethodPrefix(ClassFileTransformer transformer, String prefix) {
    // The transformer argument is ignored; the prefix is set the same way whichever transformer
    // supplies it.
    setNativeMethodPrefixImpl(prefix);
  }

  private native void setNativeMethodPrefixImpl(String prefix);

  @Override
  public void retransformClasses(Class<?>... classes) throws UnmodifiableClassException {
    // The guard is entered before the try, so exitRetransform runs only if enterRetransform
    // returned normally.
    RedefinitionGuard.enterRetransform(classes);
    try {
      retransformClassesImpl(classes);
    } finally {
      RedefinitionGuard.exitRetransform();
    }
  }

  private native void retransformClassesImpl(Class<?>... classes) throws UnmodifiableClassException;

  @Override
  public boolean isModifiableClass(Class<?> theClass) {
    // This and the following operations are not backed by this implementation and always throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  @Override
  public Class<?>[] getInitiatedClasses(ClassLoader loader) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  @Override
  public long getObjectSize(Object objectToSize) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  @Override
  public void appendToBootstrapClassLoaderSearch(JarFile jarfile) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  @Override
  public void appendToSystemClassLoaderSearch(JarFile jarfile) {
    throw new UnsupportedOperationException("Not supported in MinimalInstrumentation");
  }

  public byte[] transform(Module module, ClassLoader classLoader, String className, Class<?> classBeingRedefined,
                          ProtectionDomain protectionDomain, byte[] classfileBuffer,
                          boolean isRetransformer) {
    // A null module is derived from the other arguments: the redefined class's module if there is
    // one, else the boot loader's module for a null loader, else the loader's unnamed module.
    if (module == null) {
      if (classBeingRedefined != null) {
        module = classBeingRedefined.getModule();
      } else {
        module = classLoader == null ? ModuleUtil.getBootLoaderModule() : classLoader.getUnnamedModule();
      }
    }

    byte[] result;
    if (!isRetransformer) {
      result = applyTransformation(transformers, module, classLoader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    } else {
      result = applyTransformation(retransformTransformers, module, classLoader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    }
    // As in the other transform, returning the caller's own buffer means unchanged, so null is
    // returned.
    return result != classfileBuffer ? result : null;
  }

  /**
   * Same chaining and exception swallowing as the module-less overload, with the module passed
   * through to each transformer.
   */
  private static byte[] applyTransformation(ClassFileTransformer[] transformers, Module module, ClassLoader classLoader, String classname, Class<?> aClass,
                                            ProtectionDomain protectionDomain, byte[] bytes) {
    for (ClassFileTransformer ft : transformers) {
      try {
        byte[] result = ft.transform(module, classLoader, classname, aClass, protectionDomain, bytes);
        if (result != null) {
          bytes = result;
        }
      } catch (Throwable t) {
        // exceptions thrown by transformers are ignored
      }
    }
    return bytes;
  }

  @Override
  public boolean isModifiableModule(Module module) {
    // Any non-null module is reported modifiable, so the check in redefineModule never throws for
    // one.
    if (module == null) throw new NullPointerException("'module' is null");
    return true;
  }

  @Override
  public void redefineModule(Module module, Set<Module> extraReads,
                             Map<String,Set<Module>> extraExports,
                             Map<String,Set<Module>> extraOpens,
                             Set<Class<?>> extraUses,
                             Map<Class<?>, List<Class<?>>> extraProvides)
  {
    // Unnamed modules return before any argument check, so bad maps or sets go unreported for
    // them; a null module fails here with NullPointerException.
    if(!module.isNamed()) // simply ignore redefining unnamed modules
      return;

    if (!isModifiableModule(module))
      throw new UnmodifiableModuleException(module.getName());

    // Copied into a new set so the caller's set is neither changed nor consulted later; a null
    // extraReads makes the HashSet constructor throw.
    Set<Module> reads = new HashSet<>(extraReads);
    if (reads.contains(null)) {
      throw new NullPointerException("'extraReads' contains null");
    }

    // Copy each set in the map
    Map<String, Set<Module>> exports = cloneAndCheckMap(module, extraExports);
    Map<String, Set<Module>> opens = cloneAndCheckMap(module, extraOpens);

    Set<Class<?>> uses = new HashSet<>(extraUses);
    if (uses.contains(null)) {
      throw new NullPointerException("'extraUses' contains null");
    }

    // Make a copy and check the service types and implementation classes
    Map<Class<?>, List<Class<?>>> provides = new HashMap<>();
    // Each service must be non-null, with a non-empty provider list. Every provider must live in
    // this module and be assignable to the service, e.g. an implementation from another module
    // throws IllegalArgumentException.
    for (Map.Entry<Class<?>,List<Class<?>>> e : extraProvides.entrySet()) {
      Class<?> service = e.getKey();
      if (service == null)
        throw new NullPointerException("'extraProvides' contains null");
      List<Class<?>> providers = new ArrayList<>(e.getValue());
      if (providers.isEmpty())
        throw new IllegalArgumentException("list of providers is empty");
      for (Class<?> impl : providers) {
        // The provider class needs to be in the module.
        if (impl.getModule() != module)
          throw new IllegalArgumentException(impl + " not in " + module);
        // The provider class needs to be a sub-class of the service class
        if (!service.isAssignableFrom(impl))
          throw new IllegalArgumentException(impl + " is not a " + service);
      }
      provides.put(service, providers);
    }

    // update module's reads
    for (Module other: reads) {
      // All arguments have been checked and copied by here, so a bad argument throws before the
      // module is changed at all.
      Modules.addReads(module, other);
    }

    // update module's exports
    for (Map.Entry<String, Set<Module>> e : exports.entrySet()) {
      String pn = e.getKey();  // package name
      for (Module other : e.getValue()) {
        // Each target gets its own qualified export of the package, one Modules call per pair.
        Modules.addExports(module, pn, other);
      }
    }

    // update module's opens
    for (Map.Entry<String, Set<Module>> e : opens.entrySet()) {
      String pn = e.getKey();  // package name
      for (Module other : e.getValue()) {
        Modules.addOpens(module, pn, other);
      }
    }

    // update module's uses
    for (Class<?> service : uses) {
      Modules.addUses(module, service);
    }

    // update module's provides
    for (Map.Entry<Class<?>, List<Class<?>>> entry : provides.entrySet()) {
      Class<?> service = entry.getKey();
      for (Class<?> provider : entry.getValue()) {
        Modules.addProvides(module, service, provider);
      }
    }

  }

  /**
   * Clone the map and the sets in this map. Also check that the elements are
   * non-null, that each package is in the module and that the set is not empty (IllegalArgumentException)
   */
  private Map<String, Set<Module>> cloneAndCheckMap(Module module, Map<String, Set<Module>> extra) {
    // An empty map returns the shared immutable empty map without looking up packages. A null map
    // throws NullPointerException here.
    if (extra.isEmpty())
      return Collections.emptyMap();

    Map<String, Set<Module>> result = new HashMap<>();
    Set<String> packages = module.getPackages();

    for (Map.Entry<String, Set<Module>> kv : extra.entrySet()) {
      String pn = kv.getKey();
      if (pn == null)
        throw new NullPointerException("package cannot be null");
      // The key must be one of the module's own packages; a name the module does not contain
      // throws IllegalArgumentException.
      if (!packages.contains(pn)) {
        throw new IllegalArgumentException(pn + " not in module");
      }

      // The target set is copied so later changes by the caller have no effect; a null set makes
      // the constructor throw.
      Set<Module> values = new HashSet<>(kv.getValue());
      if (values.isEmpty()) {
        throw new IllegalArgumentException("set of targets is empty");
      }
      if (values.contains(null)) {
        throw new NullPointerException("set of targets cannot include null");
      }
      result.put(pn, values);
    }
    return result;
  }

}
