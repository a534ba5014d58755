/*
 * Receives class-file transformation callbacks from the JVM, filters them by agent order and
 * re-entrancy, and sends what remains to transformClass. transformClass returns the input
 * unchanged for excluded names and loaders, sends redefined bootstrap classes to
 * BootClassTransformer, reuses cached bytes for guarded retransformation, and otherwise builds a
 * ClassTransformContext. A per-thread flag marks a transformation in progress: JVM callbacks
 * arriving while it is set return null, while the static entry points pass it on as
 * nestedTransform, which only changes how failures are logged. Every Throwable raised in
 * transformClass is rethrown wrapped in TransformFailedException.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.jrebelbase.reorder.AgentOrder;
import com.talnolio.jrebelbase.util.BootClassUtil;
import com.talnolio.jrebelbase.util.RedefinitionState;
import com.talnolio.reload.ReloadExclusions;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class JRebelClassFileTransformer implements ClassFileTransformer {

  private static final Logger2 LOG = Logger2.getLogger("Transform");
  /**
   * Set only around doTransform on the current thread and cleared in finally.
   */
  private static final ThreadFlag transformFlag = new ThreadFlag();

  /**
   * Warms up the transformation by transforming the VmBooted class once.
   */
  static {
    // Runs once, when the class is initialised, using the system loader and no module or target
    // class; any failure is only logged, so initialisation still succeeds.
    try {
      Class<?> vmBootedClass = VmBooted.class;
      byte[] bytes = IoUtil.getBytesAndClose(vmBootedClass.getResourceAsStream(vmBootedClass.getSimpleName() + ".class"));

      ClassTransformContext context = new ClassTransformContext(null, ClassLoader.getSystemClassLoader(), vmBootedClass.getName().replace('.', '/'), bytes, null);
      context.transform();
    } catch(Throwable e) {
      LOG.error("Transform warmup failed", e);
    }
  }

  /**
   * The pre-module callback; it forwards a null module.
   */
  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    return transform(null, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
  }

  public byte[] transform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    // Null tells the JVM the class is unchanged; this agent only transforms when it is last, or
    // last among the transforming agents.
    if(!AgentOrder.areWeLast() && !AgentOrder.isLastInstTransforming()) {
      return null;
    }
    // Re-entrant calls on the same thread are skipped, as are retransformations that
    // RedefinitionState has deferred; && binds tighter than ||.
    if(transformFlag.isSet() || RedefinitionState.isTransformLater() && RedefinitionState.isRetransforming(classBeingRedefined)) {
      return null;
    }

    byte[] transformed = doTransform(module, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
    // Unchanged paths return the input array itself, and this turns that identity into the null
    // the JVM expects.
    return transformed == classfileBuffer ? null : transformed;
  }

  public byte[] doTransform(Module module, ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) {
    transformFlag.set();
    try {
      return transformClass(module, loader, className, classfileBuffer, false, classBeingRedefined);
    } finally {
      transformFlag.clear();
    }
  }

  /**
   * For an already loaded class; its module is only read on Java 9 or later, and the current flag
   * decides how failures are logged.
   */
  public static byte[] transform(Class<?> c, byte[] classfileBuffer) {
    return transformClass(EnvironmentUtil.hasJava9() ? c.getModule() : null, c.getClassLoader(), c.getName().replace('.', '/'), classfileBuffer, transformFlag.isSet(), c);
  }

  public static byte[] transform(Module module, ClassLoader loader, String className, byte[] classfileBuffer) {
    return transformClass(module, loader, className, classfileBuffer, transformFlag.isSet(), null);
  }

  private static byte[] transformClass(Module module, ClassLoader loader, String className, byte[] classfileBuffer, boolean nestedTransform, Class<?> classBeingRedefined) {
    StopWatch watch = MonitorRegistry.start("transform");
    try {
      if(StringUtils.isEmpty(className) || ReloadExclusions.isExcluded(loader) || ClassExclusions.isExcluded(className) || TypeRegistry.isIgnored(className)) {
        return classfileBuffer;
      }
      // On a first load of a boot class, the input is returned unchanged when the class is exempt,
      // or when the loader is null, no other agents are present and the JavaAgent check holds.
      if(classBeingRedefined == null && BootClassUtil.isBootClass(loader, className)) {
        if(loader == null && !AgentOrder.hasOtherAgents() && JavaAgent.isZeroTurnaroundAgent() || BootClassTransformer.isExempt(new ClassFileReader(classfileBuffer))) {
          return classfileBuffer;
        }
      }

      // The early-start warning is only for initial loads, never for redefinitions.
      if(!VmBooted.booted && classBeingRedefined == null) {
        warnEarlyTransform(loader, className, classfileBuffer);
      }

      // A redefined, non-exempt bootstrap class bypasses ClassTransformContext; the log line is
      // only written when the content actually changed.
      if(RedefinitionState.isRedefining(classBeingRedefined) && isBootRedefinition(classBeingRedefined, classfileBuffer)) {
        byte[] bytes = BootClassTransformer.transform(null, EnvironmentUtil.hasJava9() ? classBeingRedefined.getModule() : null, className, classfileBuffer);
        if(!Arrays.equals(bytes, classfileBuffer)) {
          LOG.info("Transformed boot class " + className);
        }
        return bytes;
      }

      // For guarded retransformation of a class with a non-null loader, cached bytes are returned
      // directly. If an entry exists but yields no bytes, as when BytecodeCache returned -1, this
      // only warns and falls through to a full transform.
      if(TransformGuard.isActive() && classBeingRedefined != null && classBeingRedefined.getClassLoader() != null) {
        // return the cached transform for this class when invoked through retransformation
        byte[] cachedBytes = RetransformCache.getCachedBytes(classBeingRedefined);
        if(cachedBytes != null) {
          LOG.info("Found cached bytes for retransformation of {}", className);
          return cachedBytes;
        } else if(RetransformCache.hasCachedBytes(classBeingRedefined)) {
          LOG.warn("Original bytes not found for retransformation of {}", className);
        }
      }
      ClassTransformContext context = new ClassTransformContext(module, loader, className, classfileBuffer, classBeingRedefined);
      return context.transform();
    } catch(Throwable e) {
      if(nestedTransform) {
        LOG.error("Failed to transform class " + className, e);
      } else {
        LOG.trace("Failed to transform class " + className, e);
        LOG.dumpOriginal(className, classfileBuffer);
      }
      throw new TransformFailedException("Failed to transform class " + className, e);
    } finally {
      watch.stop();
    }
  }

  /**
   * The agent's own packages and interfaces are skipped; a direct subclass of Object gets a
   * warning, and any other class only a debug line when trace is on.
   */
  private static void warnEarlyTransform(ClassLoader loader, String className, byte[] bytes) {
    if (className.startsWith("com/talnolio/") || className.startsWith("org/zeroturnaround/")) return;
    ClassFileReader classReader = new ClassFileReader(bytes);
    // interfaces are skipped
    if((classReader.getAccessFlags() & 0x200) != 0) {
      return;
    }
    String superName = classReader.getSuperName();
    if("java/lang/Object".equals(superName)) {
      LOG.warn("Class {} loaded by {} is transformed before JRebel has fully started", className, MiscUtil.identityToString(loader));
    } else if(LOG.isTraceEnabled()) {
      LOG.debug("Class {} (super {}) loaded by {} is transformed before JRebel has fully started", className, superName, MiscUtil.identityToString(loader));
    }
  }

  /**
   * Only classes of the bootstrap loader (getClassLoader() null) qualify, and only when they pass
   * the boot-class check and are not exempt.
   */
  private static boolean isBootRedefinition(Class<?> classBeingRedefined, byte[] originalBytes) {
    if(classBeingRedefined == null || classBeingRedefined.getClassLoader() != null) {
      return false;
    }

    String className = classBeingRedefined.getName().replace('.', '/');
    if(!BootClassUtil.isBootClass(classBeingRedefined.getClassLoader(), className)) {
      return false;
    } else {
      return !BootClassTransformer.isExempt(new ClassFileReader(originalBytes));
    }
  }

  /**
   * True while doTransform is running on the calling thread.
   */
  public static boolean isTransforming() {
    return transformFlag.isSet();
  }
}
