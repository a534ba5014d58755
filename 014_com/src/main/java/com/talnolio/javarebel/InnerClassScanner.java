/*
 * Collects ClassInfo4 records for the inner classes of one outer class. collectInnerClasses drives
 * a ClassInfoVisitor2 over the outer class bytes. That visitor calls scanInnerClass for each
 * anonymous inner class, which reads the class bytes through the container's class loader and
 * parses them with ClassInfoReader. The static part also loads inner classes by name and runs
 * ClassInfoTask jobs on one background thread.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class InnerClassScanner {

  private final byte[] bytes;

  private final String className;

  private final Module source;

  private final VersionedRemapper context;

  private boolean scanned = false;

  private final List<ClassInfo4> results = new ArrayCollection<>();

  public InnerClassScanner(String name, byte[] bytes, Module fromLoader) {
    this.className = name;
    this.bytes = bytes;
    this.source = fromLoader;
    this.context = new VersionedRemapper(this.className, source);
  }

  /**
   * Both callers here pass true, so readInfo depends only on whether the container already holds a
   * descriptor for clazz.
   */
  private ClassInfo4 parseClass(byte[] bytes, String clazz, boolean ignoreInfo) {
    boolean readInfo = false;
    // class info is only read when no descriptor is registered yet
    if (ignoreInfo && source.getContainer().getDescriptor(clazz) == null) {
      readInfo = true;
    }
    return ClassInfoReader.parseInnerClass(bytes, clazz, context, readInfo);
  }

  public static byte[] readClassBytes(ReloadModuleGroup loader, String clazz) {
    // Example: a/B$1 is looked up as the resource a/B$1.class. A missing resource returns null,
    // and the stream is closed on every other path.
    InputStream cis = loader.getClassLoader().getResourceAsStream(clazz + ".class");
    if (cis == null) {
      return null;
    }
    try {
      return StreamUtil.readFully(cis);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      StreamUtil.close(cis);
    }
  }

  public void scanInnerClass(String className, String parent) {
    ensureScanned();
    className = className.replace('.', '/');
    byte[] bs = readClassBytes(source.getContainer(), className);
    if (bs == null) {
      return;
    }
    ClassInfo4 classInfo = parseClass(bs, className, true);
    // Inner classes whose super name starts with scala/runtime/ are dropped; a null super name is
    // kept.
    if (classInfo != null && (classInfo.getSuperName() == null || !classInfo.getSuperName()
            .startsWith("scala/runtime/"))) {
      results.add(classInfo);
    }
  }

  private void ensureScanned() {
    if (!scanned) {
      // The outer class is parsed once, before its first inner class, and the returned ClassInfo4
      // is not kept.
      parseClass(bytes, className, true);
      scanned = true;
    }
  }

  public static boolean isInnerClassOf(String parent, String child) {
    // Only the last $ counts. For child a/B$C$1, parent a/B$C gives true and a/B gives false; a
    // name with no $ gives false.
    int dol = child.lastIndexOf('$');
    return dol != -1 && child.substring(0, dol).equals(parent);
  }

  public List<ClassInfo4> getResults() {
    return results;
  }

  public static List<ClassInfo4> collectInnerClasses(byte[] bytes, String className,
          ClassLoader triggerCl, boolean isStandalone) {
    ClassReader cr = new ClassReader(bytes);
    // class file major version; 52 is Java 8
    int major = (bytes[6] & 0xff) << 8 | (bytes[7] & 0xff);
    // Example: bytes 6 and 7 reading 0x00 0x34 give 52, so keepMethods is true and method bodies
    // go through the rewrite visitor.
    boolean java8 =  major >= 52;
    List<ClassInfo4> innerClasses = new ArrayCollection();
    String packageName = ReloadRegistry.stripMarker(className);
    ReloadModuleGroup env = ReloadRegistry.getLoaderModule(triggerCl);
    Module module = env.getModuleByName(className);
    if (module == null) {
      module = env.getFirstModule();
    }

    ClassInfoVisitor2 cv = new ClassInfoVisitor2(null, className, bytes, module, java8, isStandalone, env,
            packageName, innerClasses);
    try {
      cr.accept(cv, 4);
    } catch (Exception e) {
      // Parse errors are logged, and whatever inner classes were collected before the failure are
      // still returned.
      CoreLogger.getInstance("InnerClass").info("Error while handling inner class for " + className, e);
    }
    return innerClasses;
  }

  public static List<ClassInfo4> resolveInnerClasses(List<ClassInfo4> classInfos, ReloadModuleGroup env,
                                                     String className, String packageName, ChangeSet reloadContext) {
    return InnerClassReconciler.matchInnerClasses(classInfos, env, className, packageName, reloadContext);
  }

  public static Class<?> loadInnerClass(String name, ClassLoader cl) {
    if (!ClassHierarchyUtil.isAnonymousInner(name)) {
      CoreLogger.getInstance("InnerClass").error("trying to load something that is not an inner class: " + name + " with " + cl);
      return null;
    }
    try {
      // initialize is false, so static initializers do not run. a/B$1 is requested as a.B$1, and a
      // missing class gives null.
      return Class.forName(name.replace('/', '.'), false, cl);
    } catch (ClassNotFoundException e) {
      return null;
    } catch (VerifyError e) {
      CoreLogger.getInstance("InnerClass").error("could not forName class " + name + " with " + cl);
      return null;
    }
  }

  /**
   * One daemon thread, so scan tasks run one at a time in submission order and do not keep the JVM
   * alive.
   */
  private static final ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread t = Executors.defaultThreadFactory().newThread(r);
      t.setDaemon(true);
      return t;
    }
  });

  public static void scheduleScan(ReloadModuleGroup env, LambdaRegistry classInfo) {
    // Names for which MethodNameUtil.hasMagicSuffix is true, and registries without member names,
    // are not scanned.
    if (!MethodNameUtil.hasMagicSuffix(classInfo.getClassName()) && classInfo.hasMemberNames()) {
      executor.execute(new ClassInfoTask(classInfo, env));
    }
  }
}
