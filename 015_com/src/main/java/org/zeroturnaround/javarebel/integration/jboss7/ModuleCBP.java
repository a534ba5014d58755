/*
 * Patches a module class in three ways. pathOfClass and pathOf map names under five package
 * prefixes to one path, and loadModuleClass tries the local loader for names containing "$$"
 * before consulting fallbackLoader. Unless rebel.jboss.add_packages is false, addNewPackages also
 * injects refreshClassLoaderMetadata at the start of the non-private instance methods.
 * Coordinating through the added __counter, __lock and __scanning fields, it recalculates the
 * module class loader and relinks the module.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class ModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Configuration key read in process; it defaults to true, so the refresh hook is installed
   * unless it is set to false.
   */
  private static final String ADD_PACKAGES = "rebel.jboss.add_packages";

  /**
   * Not a logger but a Java source expression; each injected log call evaluates it to obtain the
   * logger at run time.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Jboss\")";

  @Override
  public void process(ClassPool cp, ClassLoader tccl, final CtClass ctClass) throws Exception {
    // These imports let the injected source below use unqualified names such as HashMap and Set.
    cp.importPackage("org.jboss.modules");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // pathOfClass receives a dotted class name, hence the replace; e.g.
    // org.zeroturnaround.jrebel.X becomes org/zeroturnaround/jrebel/X, matches a prefix and
    // returns org/zeroturnaround/javarebel. Names matching no prefix run the original body.
    CtMethod ctMethod = ctClass.getDeclaredMethod("pathOfClass");
    ctMethod.insertBefore("{" +
                          "  String s = $1.replace('.', '/');" +
                          "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\")" +
                          "      || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\")" +
                          "      || s.startsWith(\"com/talnolio/xrebel\")) {" +
                          "    return \"org/zeroturnaround/javarebel\";" +
                          "  }" +
                          "}");

    // pathOf already receives a slash-separated path, so the same five prefixes are tested without
    // conversion.
    ctMethod = ctClass.getDeclaredMethod("pathOf");
    ctMethod.insertBefore("{" +
                          "  String s = $1;" +
                          "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\")" +
                          "      || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\")" +
                          "      || s.startsWith(\"com/talnolio/xrebel\")) {" +
                          "    return \"org/zeroturnaround/javarebel\";" +
                          "  }" +
                          "}");

    ctMethod = ctClass.getDeclaredMethod("loadModuleClass");
    ctMethod.instrument(new ExprEditor() {
      // Per-editor flag: only the first read of fallbackLoader in loadModuleClass gets the local
      // lookup, and later reads stay unchanged.
      boolean found = false;

      @Override
      public void edit(FieldAccess fieldAccess) throws CannotCompileException {
        // before the first fallbackLoader read, load classes with "$$" in the name from the local loader
        if (!found && "fallbackLoader".equals(fieldAccess.getFieldName()) && fieldAccess.isReader()) {
          found = true;
          // A null from loadClassLocal falls through: $_ = $proceed() performs the original field
          // read and the method continues as before.
          fieldAccess.replace("if (className.indexOf(\"$$\") != -1) {" +
                              "  Class c = moduleClassLoader.getLocalLoader().loadClassLocal(className, resolve);" +
                              "  if (c != null)" +
                              "    return c;" +
                              "}" +
                              "$_ = $proceed();");
        }
      }
    });

    if (ConfigurationFactory.getInstance().getBoolean(ADD_PACKAGES, true)) {
      addNewPackages(cp, tccl, ctClass);
    }
  }

  public void addNewPackages(ClassPool cp, ClassLoader tccl, final CtClass ctClass) throws Exception {
    boolean jboss71 = false; // no relink method means JBoss 7.1.x
    try {
      // Any exception from this probe, not only NotFoundException, is taken to mean there is no
      // relink method.
      ctClass.getDeclaredMethod("relink");
    } catch (Exception e) {
      jboss71 = true;
    }
    if (jboss71) {
      LoggerFactory.getLogger("Jboss").info("Looks like JBoss7.1.x");
      // jrReLink recomputes imports and exports from the current linkage's dependency list, then
      // under the module's own monitor installs a new LINKED Linkage and wakes threads waiting on
      // that monitor. Being public, it also receives the refresh hook below, which returns early
      // when called from doRelink because __scanning is set.
      ctClass.addMethod(CtMethod.make("public void jrReLink() throws Exception {" +
                                      "  final HashMap importsMap = new HashMap();" +
                                      "  final HashMap exportsMap = new HashMap();" +
                                      "  final Set visited = new FastCopyHashSet(16);" +
                                      "  final FastCopyHashSet filterStack = new FastCopyHashSet(8);" +
                                      "  final FastCopyHashSet classFilterStack = EMPTY_CLASS_FILTERS;" + "  final FastCopyHashSet resourceFilterStack = EMPTY_PATH_FILTERS;"
                                          +
                                          "  final Dependency[] dependencies = linkage.getSourceList();" +
                                          "  addPaths(dependencies, importsMap, filterStack, classFilterStack, resourceFilterStack, visited);" +
                                          "  addExportedPaths(dependencies, exportsMap, filterStack, classFilterStack, resourceFilterStack, visited);" +
                                          "  synchronized (this) {" +
                                          "    this.linkage = new Linkage(dependencies, Linkage.State.LINKED, importsMap, exportsMap);" +
                                          "    notifyAll();" + "  }" + "}", ctClass));
    }

    cp.importPackage("java.util.concurrent.atomic");
    // __counter counts refreshes currently running on this module; the one that brings it back to
    // zero calls jrFinishRefresh.
    ctClass.addField(CtField.make("private final AtomicInteger __counter = new AtomicInteger();", ctClass));
    // __lock serializes the counter updates together with the jrDoRefresh and jrFinishRefresh
    // calls.
    ctClass.addField(CtField.make("private final Object __lock = new Object();", ctClass));
    // __scanning is set only while this thread is inside doRelink, so hooked methods reached
    // during recalculate or relink return without refreshing again.
    ctClass.addField(CtField.make("private final ThreadLocal __scanning = new ThreadLocal();", ctClass));
    // doRelink recalculates the module class loader and then relinks, with both wrapped in
    // MonitorUtil enter/exit and a stopwatch. Exceptions are logged and not rethrown, and the
    // finally block clears __scanning so later calls on this thread can refresh.
    ctClass.addMethod(CtMethod.make("private void doRelink() {" +
                                    "  StopWatch sw = " + LOG + ".createStopWatch(\"Jboss.refreshModuleMetadata\");" +
                                    "  try {" +
                                    "    " + MonitorUtil.class.getName() + "#enter(\"moduleClassLoader.recalculate\");" +
                                    "    __scanning.set(Boolean.TRUE);" +
                                    "    " + LOG + ".trace(\"Refreshing module '{}' metadata\", this);" +
                                    "    moduleClassLoader.recalculate();" +
                                    "    " + (jboss71 ? "jrReLink();" : "relink();") +
                                    "  } catch (Exception e) {" +
                                    "    " + LOG + ".error(\"Can't relink: \" + this, e); " +
                                    "  } finally {" +
                                    "    " + MonitorUtil.class.getName() + "#exit(\"moduleClassLoader.recalculate\");" +
                                    "    __scanning.set(null);" +
                                    "    if (sw != null)" +
                                    "      sw.stop();" +
                                    "  }" +
                                    "  " + LOG + ".trace(\"Refreshing module '{}' metadata done\", this);" + "}", ctClass));

    // jrDoRefresh decides whether a new refresh starts; a thread that gets false still joins while
    // others run. Example: A gets true, counter 0 to 1; B gets false with counter 1, joins,
    // counter 2; A finishes, 1; B finishes, 0, so B calls jrFinishRefresh. False with counter 0
    // does nothing. The casts need moduleClassLoader to implement RefreshableModule, or
    // ClassCastException is thrown.
    ctClass.addMethod(CtMethod.make("private void refreshClassLoaderMetadata() {" +
                                    "  if (moduleClassLoader == null) {" +
                                    "    return;" +
                                    "  }" +
                                    "  if (__scanning.get() != null) {" +
                                    "    return;" +
                                    "  }" +
                                    "  synchronized (__lock) {" +
                                    "    if ((("+RefreshableModule.class.getName()+") moduleClassLoader).jrDoRefresh()) {" +
                                    "      __counter.incrementAndGet();" +
                                    "    } else if (__counter.get() == 0) {" +
                                    "      return;" +
                                    "    } else {" +
                                    "      " + LOG + ".info(\"Paralell refreshing module '{}' metadata\", this);" +
                                    "      __counter.incrementAndGet();" +
                                    "    }" +
                                    "  }" +
                                    "  try {" +
                                    "    doRelink();" +
                                    "  } finally {" +
                                    "    synchronized (__lock) {" +
                                    "      if (__counter.decrementAndGet() == 0) {" +
                                    "        (("+RefreshableModule.class.getName()+") moduleClassLoader).jrFinishRefresh();" +
                                    "      }" +
                                    "    }" + 
                                    "  }" +
                                    "}", ctClass));

    // getDeclaredMethods returns methods, not constructors, and now includes the injected ones;
    // the private filter keeps doRelink and refreshClassLoaderMetadata from receiving the hook
    // themselves.
    CtMethod[] ctMethods = ctClass.getDeclaredMethods();
    for (int i = 0; i < ctMethods.length; i++) {
      // Static and private methods are skipped, as is every method named getName, toString or
      // equals, whatever its parameters.
      if (!Modifier.isStatic(ctMethods[i].getModifiers()) && !Modifier.isPrivate(ctMethods[i].getModifiers())
          && !"getName".equals(ctMethods[i].getName()) && !"toString".equals(ctMethods[i].getName())
          && !"equals".equals(ctMethods[i].getName())) {
        // Inserted at the very start, so a refresh may run before the original body of each hooked
        // method.
        ctMethods[i].insertBefore("refreshClassLoaderMetadata();");
      }
    }
  }

}
