/*
 * Reads and parses classes for reload. It locates class bytes through a module group's class
 * loader, turns them into ClassDescriptor2 summaries, and walks a changed class's inner classes
 * through ClassReloadVisitor. An instance serves one outer class and accumulates descriptors for
 * the inner classes it is asked to scan. The static side runs ReloadTask work on a one-thread
 * executor or inline, and each task holds a PERMITS permit so that awaitReloads can block until
 * every task has released its permit.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class ClassScanner {
  private final byte[] classBytes;
  private final String className;
  private final ReloadModule reloadContext;
  private final VersionRemapper classPathEntry;
  /**
   * Set once ensureScanned has parsed the outer class.
   */
  private boolean initialized = false;
  private final List<ClassDescriptor2> scannedClasses = new CopiedList<ClassDescriptor2>();

  public ClassScanner(String className, byte[] classBytes, ReloadModule reloadContext) {
    this.className = className;
    this.classBytes = classBytes;
    this.reloadContext = reloadContext;
    this.classPathEntry = new VersionRemapper(this.className, reloadContext);
  }

  /**
   * Parses the given class. Eager loading stays on only for classes not yet defined in the container.
   * @param classBytes bytes
   * @param className internal class name
   * @param eagerLoading eager loading flag
   */
  private ClassDescriptor2 scanClass(byte[] classBytes, String className, boolean eagerLoading) {
    // Eager loading is turned off once the container already holds a definition for the class.
    eagerLoading = eagerLoading && reloadContext.getContainer().getDefinition(className) == null;
    return ClassBytesHelper.parseClass(classBytes, className, classPathEntry, eagerLoading);
  }

  public static byte[] readClassBytes(ReloadModuleGroup context, String className) {
    // A disposed group and a missing resource both give null. The resource name is the internal
    // name plus .class, for example a/B$1.class.
    InputStream is = context.isDisposed() ? null : context.getClassLoader().getResourceAsStream(className + ".class");
    if (is == null) return null;
    try {
      return StreamUtil.readFully(is);
    } catch (IOException e) {
      // Read failures surface as unchecked exceptions, and the stream is closed either way.
      throw new RuntimeException(e);
    } finally {
      StreamUtil.closeQuietly(is);
    }
  }

  public void scanClassName(String name, String outerClassName) {
    // The outer class is parsed before the first inner class, and only once per instance.
    ensureScanned();
    
    // Dotted names are converted to internal form before the resource lookup.
    name = name.replace('.', '/');
    byte[] bytes = readClassBytes(reloadContext.getContainer(), name);
    if (bytes == null) return;
    final ClassDescriptor2 cd = scanClass(bytes, name, true);
    if (cd == null || (cd.getSuperName() != null && cd.getSuperName().startsWith("scala/runtime/"))) return; // skip Scala runtime subclasses
    scannedClasses.add(cd);
  }

  private void ensureScanned() {
    if (!initialized) {
      scanClass(classBytes, className, true);
      initialized = true;
    }
  }

  public List<ClassDescriptor2> getScannedClasses() {
    return scannedClasses;
  }

  public static ChangeSet findClass(List<ClassDescriptor2> scannedClasses, ReloadModuleGroup context, String fileName, String anonymousName,
      ReloadTracker prov) {
    return InnerClassReconciler.reconcile(scannedClasses, context, fileName, anonymousName, prov);
  }

  public static List<ClassDescriptor2> readInnerClasses(byte[] bytes, String originalName, String originalMainClass,
      String changedMainClass, ClassLoader classLoader) {
    ClassFileReader reader = new ClassFileReader(bytes);
    // Bytes 6 and 7 of a class file hold the big-endian major version, so 0x00 0x34 gives 52,
    // which turns method visiting on.
    boolean java8OrLater = (((bytes[6] & 0xff) << 8) | (bytes[7] & 0xff)) >= 52; // class file version 52 is Java 8
    List<ClassDescriptor2> results = new CopiedList<ClassDescriptor2>();
    ReloadModuleGroup context = ModuleRegistry.getModuleGroup(classLoader);
    // The changeset registered for the changed main class is preferred, with the group's original
    // changeset as the fallback.
    ReloadModule module = context.getChangesetForName(changedMainClass);
    if (module == null) module = context.getOriginalChangeset();
    ClassBuilder writer = new ClassReloadVisitor(null, changedMainClass, bytes, module, originalMainClass, java8OrLater, results);
    try {
      // When the inner class's original name differs from the original main class, names starting
      // with it are rewritten to the original main class before they reach the visitor.
      if (!originalName.equals(originalMainClass)) {
        writer = new ClassRemapper(writer, new PackageRemapper(originalName, originalMainClass));
      }
      reader.accept(writer, 4);
    } catch (Exception e) {
      BootLogs.getInstance("InnerClass").info("Error while handling inner class for " + changedMainClass, e);
    }
    return results;
  }
  
  private static final ExecutorService reloadExecutor = Executors.newFixedThreadPool(1, new ReloadThreadFactory());

  public static void submitReload(ReloadModuleGroup context, ClassDescriptor cd) {
    // Names carrying a method suffix are never reloaded, and classes without inner classes need no
    // task.
    if (MethodNames.hasMethodSuffix(cd.getClassName())) return;

    if (cd.hasInnerClasses()) {
      // The permit is taken before the task is queued or run, and ReloadTask returns it in its
      // finally block on either path.
      PERMITS.acquireUninterruptibly();
      Runnable r = new ReloadTask(context, cd);
      // The task is queued on the single worker only when ReloadState.beforeReload() is true and
      // the debugger flag is off; otherwise it runs on the caller's thread.
      if (ReloadState.beforeReload() && !DebuggerState.enabled) {
        reloadExecutor.execute(r);
      } else {
        r.run();
      }
    }
  }
  
  private static final int MAX_PERMITS = 1000000;
  static final Semaphore PERMITS = new Semaphore(MAX_PERMITS);
  
  public static void awaitReloads() {
    // Taking all 1,000,000 permits blocks until every outstanding task has released its own, and
    // the permits are then handed straight back. This relies on fewer than that many tasks being
    // pending at once.
    PERMITS.acquireUninterruptibly(MAX_PERMITS);
    PERMITS.release(MAX_PERMITS);
  }
}
