/*
 * Rewrites classes that are already loaded by having the JVM retransform them through transform,
 * which picks one rewriting visitor per class. The static map transformedClasses holds each class
 * rewritten so far. Both the retransform request and transform skip those classes, and a class is
 * added only after its rewrite succeeds. Six core classes each get a dedicated adapter, and reset
 * and retransformCore retransform them as a group.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Retransforms already loaded classes.
 * 
 * To avoid double-redefinition, the transformer marks all the affected classes
 * and skips the ones already marked.
 */
public class RetransformTransformer implements ClassFileTransformer
{
  /**
   * Used as a synchronized, insertion-ordered set whose values are always TRUE.
   */
  private static final Map<Class<?>, Boolean> transformedClasses = CollectionUtil.synchronizedMap(new java.util.LinkedHashMap<Class<?>, Boolean>());
  private static final List<Class<?>> coreClasses;
  
  static {
    // Marked up front, so these two are never rewritten.
    transformedClasses.put(MetaBaseObject.class, Boolean.TRUE);
    transformedClasses.put(ReloadMarker.class, Boolean.TRUE);
    coreClasses = java.util.Arrays.asList(new Class<?>[] {
      ReloadState.class, 
      MonitorHelper.class,
      ArrayRedirector.class,
      Reloadable.class,
      ObjectConverter.class,
      ReferenceComparator.class
    });
  }
  
  private static boolean isKnownClass(Class<?> clazz) {
    return transformedClasses.containsKey(clazz);
  }
  
  private static void markTransformed(Class<?> clazz) {
    if (clazz == null)
      return;
    transformedClasses.put(clazz, Boolean.TRUE);
  }
  
  static void retransformClasses(Instrumentation bootstrapInstrumentationInstance, Collection<? extends Class<?>> classes) {
    if (!FeatureSettings.shouldRedefineClass()) return;
    ArrayCollection<Class<?>> accum = new ArrayCollection<Class<?>>();
    for (Class<?> clazz: classes) {      
      if (clazz == null)
        continue;      
      if (isKnownClass(clazz))
        continue;
      if (clazz.getName().contains("$$Lambda$"))
        continue;
      accum.add(clazz);
    }
    if (accum.isEmpty())
      return;
    // Each class is retransformed in its own call, so a failing class is logged by name and the
    // loop continues with the rest.
    for (Class<?> clazz : accum) {
      try {
        bootstrapInstrumentationInstance.retransformClasses(clazz);
      } catch (UnsupportedOperationException ex) {
        CoreLogger.getInstance("ReTransform").errorEcho(clazz.getName(), ex);
      } catch(UnmodifiableClassException t) {
        CoreLogger.getInstance("ReTransform").errorEcho(clazz.getName(), t);
      } catch(Throwable t) {
        CoreLogger.getInstance("ReTransform").errorEcho(clazz.getName(), t);
      }
    }
  }
  
  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classRedefined, ProtectionDomain pd, byte[] classBytes) throws IllegalClassFormatException
  {
    // A null classRedefined means a first load rather than a retransform, so those bytes pass
    // through unchanged.
    if (classRedefined == null || MethodNameUtil.hasMagicSuffix(className) || isKnownClass(classRedefined) || classRedefined == Object.class)      
      return classBytes;
    CoreLogger.getInstance("ReTransform").info("Initializing retransformation of '" + classRedefined.getName() +"'");
    // 0 when the class is defined by a reload module, 1 otherwise
    int enableLogging = 1;
    ClassVisitor v;
        
    VersionedClassReader reader = new VersionedClassReader(classBytes);
    SuperClassResolvingWriter cw = SuperClassResolvingWriter.create(loader, reader);
    
    // Each of the six core classes gets its own adapter; every other class goes to the module
    // branch below.
    if (MonitorHelper.class == classRedefined) {
      v = new MonitorGetAdapter(cw);
    } else if (ArrayRedirector.class == classRedefined) {
      v = new ArrayAccessTransformer(cw);
    } else if (ReloadState.class == classRedefined) {
      v = new BeforeReloadAdapter(cw);
    } else if (Reloadable.class == classRedefined) {
      v = new OriginMethodAdapter(cw);
    } else if (ObjectConverter.class == classRedefined) {
      v = new CastRewriter(cw);
    } else if (ReferenceComparator.class == classRedefined) {
      v = new AcmpRewriter(cw);
    } else {
      ReloadModuleGroup group = ReloadRegistry.getLoaderModule(loader);
      if (group != null) {
        // A class with a defining module, under a loader that has a module group, is rewritten as
        // reloadable. ncf is true when its superclass has no defining module.
        if (ReloadRegistry.getDefiningModule(classRedefined) != null) {
          enableLogging = 0;
          LambdaRegistry typeDesc = group.getDescriptor(className);
          boolean ncf = ReloadRegistry.getDefiningModule(classRedefined.getSuperclass()) == null;
          v = new ReloadClassTransformer(cw, className, typeDesc, ncf);
        } else {
          // Classes without a defining module, or under a loader without a module group, only get
          // InvokeInterceptor.
          v = new InvokeInterceptor(cw, className);
        }
      } else {
        v = new InvokeInterceptor(cw, className);
      }
    }

    try {
      reader.accept(v);
      byte[] result = cw.toByteArray();
      if (enableLogging != 0) {
        MemoryPerfLogger.retransformedSystemClassCount++;
        // The difference can be negative; for example, a 1200-byte class rewritten to 1500 bytes
        // adds 300.
        MemoryPerfLogger.retransformedSystemClassSizeIncrease += result.length - classBytes.length;
      } else {
        MemoryPerfLogger.retransformedReloadableClassCount++;
        MemoryPerfLogger.retransformedReloadableClassSizeIncrease += result.length - classBytes.length;
      }
      ClassDumper.getInstance().dumpClass(className, result, ClassStage.HOTSWAPPED, loader);
      // Marked only after a successful rewrite, so a class that failed can be tried again by a
      // later retransform.
      markTransformed(classRedefined);
      CoreLogger.getInstance("ReTransform").info("Completed retransformation of '" + classRedefined.getName() +"'");
      return result;
    } catch (Throwable t) {
      CoreLogger.getInstance("Retransform").errorEcho(t);
      // On any failure the input bytes are returned untouched, so the rewrite is dropped.
      return classBytes;
    }
  }
  
  public static void reset() {    
    // The core classes are retransformed first. They are then unmarked only while no reload has
    // happened and triggered reload is off, which lets a later pass rewrite them again.
    JRebelBootstrap.retransformClasses(coreClasses);
    if (!FeatureSettings.isTriggerReload() && ReloadRegistry.getReloadCount() == 0) {
      for(Class<?> bt : coreClasses) {
        transformedClasses.remove(bt);
      }
    }
  }

  public static void retransformCore() {    
    // Unlike reset, this leaves the core classes marked.
    JRebelBootstrap.retransformClasses(coreClasses);    
  }

}
