/*
 * Entry point, from the instrumentation API and from direct callers, into class transformation. It
 * passes through classes that must not be touched and routes boot and JDK-module classes to
 * BytecodeTransformer. During retransformation it returns cached bytes; otherwise it builds a
 * ClassTransformation. A static ActivityCounter marks a JVM-driven transform in progress: the JVM
 * entry returns bytes unchanged while it reports active, and the static entries use it to choose
 * how failures are logged. Any failure is rethrown as ClassLoadFailureError.
 */
package com.talnolio.javarebel;

import java.lang.Module;

import com.talnolio.jrebelbase.reorder.AgentOrchestrator;
import com.talnolio.jrebelbase.util.BootstrapPath;
import com.talnolio.jrebelbase.util.RedefineTracker;
import com.talnolio.reload.DelegatingLoaderFilter;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class JRebelClassFileTransformer implements ClassFileTransformer {
  private static final ActivityCounter guard = new ActivityCounter();

  static {
    // Constructing a throwaway instance with an empty name initialises ClassTransformation, with
    // its logger and configuration, when this class initialises.
    new ClassTransformation(null, null, "", null, null);
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> clazz, ProtectionDomain pd, byte[] bytes) {
    return transform(null, loader, className, clazz, pd, bytes);
  }

  public byte[] transform(Module module, ClassLoader loader, String className, Class<?> clazz, ProtectionDomain pd, byte[] bytes) {
    // Bytes pass through unchanged unless AgentOrchestrator reports this agent last or last
    // transforming, and also while the guard reports an active transform.
    if (((!AgentOrchestrator.areWeLast()) && (!AgentOrchestrator.isLastInstTransforming())) || (guard.isActive())) {
      return bytes;
    }
    // Retransformations that RedefineTracker defers are passed through.
    if ((RedefineTracker.isTransformLater()) && (RedefineTracker.isRetransforming(clazz))) {
      return bytes;
    }
    return doTransform(module, loader, className, clazz, pd, bytes);
  }

  /**
   * The guard is exited in finally, so a failed transform does not leave it active. Passing
   * active=false makes failures echo and dump.
   */
  public byte[] doTransform(Module module, ClassLoader loader, String className, Class<?> clazz, ProtectionDomain pd, byte[] bytes) {
    guard.enter();
    try {
      return transformInternal(module, loader, className, bytes, false, clazz);
    } finally {
      guard.exit();
    }
  }

  /**
   * Internal slash-separated name; a module only on Java 9 or later. The guard's current state
   * becomes the active flag.
   */
  public static byte[] transform(Class<?> clazz, byte[] bytes) {
    return transformInternal(EnvironmentUtil.hasJava9() ? clazz.getModule() : null, clazz.getClassLoader(), clazz.getName().replace('.', '/'), bytes, guard.isActive(), clazz);
  }

  public static byte[] transform(Module module, ClassLoader loader, String className, byte[] bytes) {
    return transformInternal(module, loader, className, bytes, guard.isActive(), null);
  }

  private static byte[] transformInternal(Module module, ClassLoader loader, String className, byte[] bytes, boolean active, Class<?> clazz) {
    StopWatch watch = PerfTimer.start("transform");
    try {
      // Empty, delegating-loader, internal and excluded names are returned unchanged.
      if ((StringUtils.isEmpty(className)) || 
              (DelegatingLoaderFilter.isDelegating(loader)) || 
              (BootstrapFilter.isJRebelInternal(className)) || 
              (NameUtil.isExcludedName(className))) {
        return bytes;
      }
      // A new boot-path class is left alone when its bytes are already bootstrapped, or when the
      // boot loader defines it, no other agents are present and the agent instrumentation is in
      // place.
      if ((clazz == null) && (BootstrapPath.isBootClass(loader, className)) && 
        (((loader == null) && (!AgentOrchestrator.hasOtherAgents()) && 
        (RebelAgent.isRebelInstrumented())) || 
        (BytecodeTransformer.isBootstrapped(new ClassFileReader(bytes))))) {
        return bytes;
      }
      // Redefining a bootstrap-loaded boot class with unbootstrapped bytes goes through
      // BytecodeTransformer instead, and so does every class of the boot loader or of a named
      // (JDK) module while the VM runs without the bootstrap (Thread not hooked): their supertypes
      // are the JDK's own, which the system strategy's rewrites do not fit.
      if (((!RebelAgent.isThreadHooked()) && ((loader == null) || ((module != null) && (module.isNamed())))) ||
        ((RedefineTracker.isRedefining(clazz)) && (isBootRedefinition(clazz, bytes)))) {
        byte[] transformed = BytecodeTransformer.transform(loader, className, bytes);
        if (!Arrays.equals(transformed, bytes))
          LoggerFactory.getInstance().info(
                  "Transformed boot class " + className);
        return transformed;
      }
      // Retransforming a class of a non-boot loader returns bytes remembered by ReTransformCache.
      // If a record exists but its bytes cannot be read, a warning is logged and a fresh
      // transformation follows.
      if ((TransformingState.isActive()) && (clazz != null) && 
        (clazz.getClassLoader() != null)) {
        byte[] cached = ReTransformCache.getCachedBytes(clazz);
        if (cached != null) {
          LoggerFactory.getInstance().info(
                  "Found cached bytes for retransformation of {}", className);
          return cached;
        }
        if (ReTransformCache.hasCachedBytes(clazz)) {
          LoggerFactory.getInstance().warn(
                  "Original bytes not found for retransformation of {}",
                  className);
        }
      }
      return new ClassTransformation(module, loader, className, bytes, clazz).transform();
    } catch (Throwable e) {
      if (active) {
        LoggerFactory.getInstance().error("Failed to transform class " + className, e);
      } else {
        LoggerFactory.getInstance().errorEcho("Failed to transform class " + className, e);
        Logger2.getLogger("Transform").dumpClassInternal(className, bytes);
      }
      throw new ClassLoadFailureError("Failed to transform class " + className, e);
    } finally {
      watch.stop();
    }
  }

  /**
   * True only for a boot-loader class on the boot path whose new bytes are not bootstrapped.
   */
  private static boolean isBootRedefinition(Class<?> clazz, byte[] bytes)
  {
    if ((clazz != null) && (clazz.getClassLoader() == null)) {
      String name = clazz.getName().replace('.', '/');
      if (BootstrapPath.isBootClass(clazz.getClassLoader(), name)) {
        return !BytecodeTransformer.isBootstrapped(new ClassFileReader(bytes));
      }
      return false;
    }
    return false;
  }

  public static boolean isTransforming()
  {
    return guard.isActive();
  }
}
