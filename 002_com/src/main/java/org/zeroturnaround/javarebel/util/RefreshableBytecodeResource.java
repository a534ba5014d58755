/*
 * Holds the bytecode of a generated class and lets it be regenerated on reload. defineClass loads
 * the generator's dependent classes, binds the generator to the class loader, and defines the
 * class as reloadable, with this resource as its source. After that, requestRefresh marks the
 * bytes stale, and the next getBytes asks the generator for new bytes under the context class
 * loader captured at construction.
 */
package org.zeroturnaround.javarebel.util;

import java.lang.ref.WeakReference;
import java.security.ProtectionDomain;
import java.util.Arrays;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class RefreshableBytecodeResource extends BytecodeResource implements RefreshableResource {
  protected final Logger log;
  /**
   * Held weakly so the resource does not keep the generator or captured loader alive; once the
   * generator is cleared, checkBytes returns early and the old bytes stay.
   */
  private final WeakReference<RefreshableBytecodeFactory> generator;
  private final WeakReference<ClassLoader> contextClassLoader;
  private final String className;
  // true until the class has been defined; no bytes are regenerated before that
  private boolean initializing = true;
  /**
   * Set by requestRefresh and cleared by every getBytes call, so one request leads to at most one
   * regeneration.
   */
  private boolean requiresNewBytes = false;

  private RefreshableBytecodeResource(RefreshableBytecodeFactory generator, String className, byte[] bytes) {
    // The path joins the generator's simple class name and the class name, e.g. a generator class
    // MyFactory and class com.example.Foo give "/MyFactory/com.example.Foo".
    super("/" + generator.getClass().getSimpleName() + "/" + className, bytes);
    this.log = LoggerFactory.getLogger(generator.getClass().getSimpleName() + "BytecodeResource");
    this.generator = new WeakReference<RefreshableBytecodeFactory>(generator);
    this.contextClassLoader = new WeakReference<ClassLoader>(MiscUtil.getContextClassLoader());
    this.className = className;
  }

  public static Class<?> defineClass(RefreshableBytecodeFactory generator, ClassLoader classLoader, String className, byte[] bytes, ProtectionDomain protectionDomain) throws ClassNotFoundException {
    RefreshableBytecodeResource rbr = new RefreshableBytecodeResource(generator, className, bytes);

    StopWatch watch = rbr.log.createStopWatch(generator.getClass().getSimpleName() + "#defineInitialClass");
    try {
      // load dependencies to avoid relinking in reloadable class
      Class<?>[] dependentClasses = generator.jrFindDependentClasses();
      for (Class<?> clazz : dependentClasses) {
        // The initialize argument is false, so these classes are loaded but not initialized.
        Class.forName(clazz.getName(), false, classLoader);
      }

      // bind the generator to the class loader it is used with
      IntegrationFactory.getInstance().bindToClassLoader(classLoader, generator);

      Class<?> clazz = IntegrationFactory.getInstance().defineReloadableClass(
          classLoader,
          className,
          rbr,
          protectionDomain,
          false
      );

      // initializing is cleared only when a class was defined; if defining fails, this resource
      // never regenerates its bytes.
      if (clazz != null) {
        ReloaderFactory.getInstance().reinitOnReload(clazz);
        rbr.log.info("Registering class '{}'", clazz.getName());
        rbr.initializing = false;
      } else {
        rbr.log.info("Could not define reloadable class '{}'", className);
      }
      return clazz;
    } finally {
      watch.stop();
    }
  }

  @Override
  public void requestRefresh() {
    requiresNewBytes = true;
  }

  @Override
  public byte[] getBytes() {
    // While the class is being defined, or when no refresh was requested, the stored bytes are
    // returned as they are.
    if (!initializing && requiresNewBytes) {
      checkBytes();
    }
    requiresNewBytes = false;
    return super.getBytes();
  }

  @Override
  public long lastModified() {
    // A constant, so a time-based check never sees a change; new bytes come only through
    // requestRefresh.
    return 1L;
  }

  private void checkBytes() {
    RefreshableBytecodeFactory gen = generator.get();
    if (gen == null) return;

    StopWatch watch = log.createStopWatch(gen.getClass().getSimpleName() + "#checkBytes");
    log.info("Regenerating class '{}'", className);
    // regenerate with the context class loader captured when this resource was created
    ClassLoader orig = MiscUtil.getContextClassLoader();
    MiscUtil.setContextClassLoader(contextClassLoader.get());
    try {
      final byte[] newBytes = gen.jrGetNewBytes(className);
      // Bytes are replaced only when the new ones are non-null and differ; on any Throwable the
      // error is logged and the previous bytes are kept, and the original context class loader is
      // restored in every case.
      if (newBytes != null && !Arrays.equals(super.getBytes(), newBytes)) {
        setBytes(newBytes);
        log.info("Regenerated class '{}'", className);
      } else {
        log.info("Regenerated same class '{}'", className);
      }
    } catch (Throwable e) {
      log.error("Regenerating of '{}' failed with: {}", className, e.getMessage(), e);
    } finally {
      MiscUtil.setContextClassLoader(orig);
      watch.stop();
    }
  }
}
