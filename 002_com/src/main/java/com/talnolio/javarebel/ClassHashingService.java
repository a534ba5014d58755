/*
 * Parses class files into CachedClassInfo records and gathers them for a class's inner classes. An
 * instance is built from a class's bytes and MarkerContext. It reads each inner class resource
 * named to addHashedClass from the context's loader, parses it with hashClass and keeps the
 * result. collectInnerClasses drives this by running InnerClassVisitor2, which owns such an
 * instance, over the class bytes. scheduleHashing and awaitHashing run ReloadHashTask jobs on one
 * background thread or inline, and share a semaphore so that a caller can wait for pending jobs.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class ClassHashingService{

  private final byte[] classBytes;
  private final String className;
  private final MarkerContext resource;
  private final ClassRemapper hashCache;
  private boolean loaded = false;
  private final List<CachedClassInfo> classInfos = new ArrayList<CachedClassInfo>();

  // each scheduled hashing task holds one permit until it finishes
  private static final int MAX_PERMITS = 1000000;
  static final Semaphore concurrencyLimit = new Semaphore(MAX_PERMITS);

  // single background thread for hashing tasks
  private static final ExecutorService hashExecutor = Executors.newFixedThreadPool(1, new NamedThreadFactory("anonymous-hasher"));

  public ClassHashingService(String className, byte[] bytes, MarkerContext context){
    this.className = className;
    this.classBytes = bytes;
    this.resource = context;
    this.hashCache = new ClassRemapper(this.className, context.getLoader());
  }

  private CachedClassInfo parseClassInfo(byte[] bytes) {
    return hashClass(bytes,hashCache);
  }

  /**
   * Parses with frames skipped and no delegate; the resulting hash covers the class header, fields
   * and every method body.
   */
  static CachedClassInfo hashClass(byte[] bytes,ClassRemapper hashCache){
    ClassReader cfr = new ClassFileReader(bytes);
    SignatureBuilderVisitor sbv = new SignatureBuilderVisitor(null,hashCache);
    cfr.accept(sbv, ClassReader.SKIP_FRAMES);
    return sbv.buildInfo();
  }

  public static byte[] readClassBytes(ReloadModuleGroup module, String classNamePath) {
    // Returns null when the module is disposed or the loader has no such resource. ".class" is
    // appended to the slash-separated path, so "a/B$1" looks up "a/B$1.class".
    InputStream stream = module.isDisposed() ? null : module.getClassLoader().getResourceAsStream(classNamePath + ".class");
    if (stream == null) {
      return null;
    }
    return IoUtil.getBytesAndClose(stream);
  }

  /**
   * Reads the named resource through the context's loader; a missing resource is silently ignored.
   */
  void addHashedClass(String className,String resourceFileName){
    ensureInitialized();
    className.replace('.', '/');
    byte[] bytes = readClassBytes(resource.getLoader(), resourceFileName);
    if (bytes == null) {
      return;
    }
    CachedClassInfo cci = parseClassInfo(bytes);
    // Keeps the parsed info unless its super name starts with scala/runtime/; a null super name is
    // kept.
    if ((cci != null) &&
            ((cci.getSuperName() == null) ||
                    (!cci.getSuperName().startsWith("scala/runtime/")))) {
      classInfos.add(cci);
    }
  }

  /**
   * Parses the service's own class bytes at most once per instance, tracked by the loaded flag.
   */
  private void ensureInitialized(){
    if(!loaded){
      parseClassInfo(classBytes);
      this.loaded = true;
    }
  }

  public List<CachedClassInfo> getClassInfos(){
    return classInfos;
  }

  public static List<CachedClassInfo> collectInnerClasses(byte[] classBytes, final String newClassName, String oldClassName, String currentClassName, ClassLoader classLoader) {
    final ClassFileReader cfr = new ClassFileReader(classBytes);

    // track methods only for class files of version 52 (Java 8) or later
    final boolean loadAnonymous = cfr.getMajorVersion() >= Opcodes.V1_8;

    final List<CachedClassInfo> results = new ArrayList<CachedClassInfo>();
    final ReloadModuleGroup resource = ReloadSupport.forLoader(classLoader);
    // The marker context is looked up by the dotted form of the current name ("a/B" is looked up
    // as "a.B"), falling back to the group's first version.
    MarkerContext markerContext = resource.getVersionForName(currentClassName.replace('/', '.'));
    if (markerContext == null) {
      markerContext = resource.getFirstVersion();
    }

    InnerClassVisitor2 classVisitor = new InnerClassVisitor2(null, currentClassName, classBytes, markerContext, oldClassName, newClassName, loadAnonymous, results);

    // Entries are added only in InnerClassVisitor2.visitEnd, so an exception thrown before that
    // point is logged and the list comes back empty.
    try {
      cfr.accept(wrapWithRenamer(classVisitor, oldClassName, newClassName), ClassReader.SKIP_FRAMES);
    } catch (Exception e) {
      Logger2.getLogger("InnerClass").info("Error while handling inner class for " + currentClassName, e);
    }

    return results;
  }

  // Wraps the visitor in a remapper that rewrites the class name prefix when the names differ.
  private static ClassVisitor wrapWithRenamer(ClassVisitor classVisitor, String oldClassName, String newClassName) {
    // PrefixRewriter takes newClassName as the prefix it matches and oldClassName as its
    // replacement, so names are rewritten from the new name to the old one while reading.
    if (!newClassName.equals(oldClassName)) {
      classVisitor = new RemappingClassAdapter(classVisitor, new PrefixRewriter(589824, newClassName, oldClassName));
    }
    return classVisitor;
  }

  public static RenameResult resolveClassCache(List<CachedClassInfo> cciList, ReloadModuleGroup rml, String className, String newClassName, String oldClassName, ClassVersions resource) {
    return InnerClassRenamer2.renameInnerClasses(cciList, rml, className, newClassName, oldClassName, resource);
  }

  public static void scheduleHashing(ReloadModuleGroup ml, ClassChange change) {
    // Excluded names and changes without a signature return before a permit is taken, so they
    // never count as pending.
    if (NameUtil.isExcludedName(change.getName()) || !change.hasSignature()) {
      return;
    }
    concurrencyLimit.acquireUninterruptibly();
    Runnable task = new ReloadHashTask(ml, change);
    // The task runs on the single hasher thread only when ReloadState.beforeReload() is true and
    // the debugger flag is off. Otherwise it runs in the caller's thread, and its permit is back
    // before this method returns.
    if (ReloadState.beforeReload() && !DebuggerState.enabled) {
      hashExecutor.execute(task);
    } else {
      task.run();
    }
  }

  /**
   * Blocks until all permits are free, that is, until every task already holding a permit has
   * released it. With 3 tasks pending, only MAX_PERMITS - 3 permits are free, so this waits for
   * those 3 and then hands every permit back at once.
   */
  public static void awaitHashing() {
    concurrencyLimit.acquireUninterruptibly(MAX_PERMITS);
    concurrencyLimit.release(MAX_PERMITS);
  }

}
