/*
 * Rewrites a module class so that class names and resource paths under a fixed set of agent
 * package prefixes resolve to one shared path, and so that loadModuleClass never records those
 * paths. Unless configuration turns it off, it also makes the module refresh its class loader and
 * relink before most of its instance methods run. process applies the path rewrites
 * unconditionally and then calls addNewPackages. addNewPackages adds a reentrancy flag, generates
 * jrReLink when relink is missing, adds refreshClassLoaderMetadata, and then injects a call to
 * that method at the start of each qualifying method. The refresh casts moduleClassLoader to
 * RefreshableModule, the interface that ModuleClassLoaderCBP adds to the loader.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * org.jboss.modules
 *
 */
public class ModuleCBP extends JavassistClassBytecodeProcessor {
  /**
   * When this key is unset, packages are added; when it is set, getBoolean decides.
   */
  private static final String ADD_PACKAGES = "rebel.jboss.add_packages";
  /**
   * This is source text, not a logger: it is concatenated into generated code so that each
   * injected statement fetches the "Jboss" logger at run time.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Jboss\")";

  /**
   * pathOfClass receives a dotted class name, so it is converted to slashes before the prefix
   * test. pathOf receives a path and is tested as given. For example,
   * "org.zeroturnaround.javarebel.X" and "com/talnolio/jrebel/Y" both return
   * "org/zeroturnaround/javarebel".
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.jboss.modules");
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // all JRebel classes map to a single path
    cc.getDeclaredMethod("pathOfClass").insertBefore(
            "{" +
                    "  String s = $1.replace('.', '/');" +
                    "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\") " +
                    "     || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\") " +
                    "     || s.startsWith(\"com/talnolio/xrebel\"))" +
                    "   {" +
                    "   return \"org/zeroturnaround/javarebel\";" +
                    "  }" +
                    "}");

    // all JRebel resource paths map to a single path
    cc.getDeclaredMethod("pathOf").insertBefore(
            "{" +
                    "  String s = $1;" +
                    "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\") " +
                    "     || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\") " +
                    "     || s.startsWith(\"com/talnolio/xrebel\"))" +
                    "   {" +
                    "   return \"org/zeroturnaround/javarebel\";" +
                    "  }" +
                    "}");

    // keep JRebel packages out of the module's path lookups while loading classes
    cc.getDeclaredMethod("loadModuleClass").instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        // Inside loadModuleClass, a getSuper call whose first argument starts with a listed prefix
        // is not executed; for all other arguments it proceeds unchanged.
        if ("getSuper".equals(mc.getMethodName())) {
          mc.replace("{" +
                  "  if (!$1.startsWith(\"com/talnolio/javarebel\") && !$1.startsWith(\"org/zeroturnaround/javarebel\")" +
                  "     && !$1.startsWith(\"com/talnolio/jrebel\") && !$1.startsWith(\"org/zeroturnaround/jrebel\")" +
                  "     && !$1.startsWith(\"com/talnolio/xrebel\"))" +
                  "   {" +
                  "   $_ = $proceed($$);" +
                  "  }" +
                  "}");
        }

        // For set calls the tested value is the second argument, so an entry whose path starts
        // with a listed prefix is never stored.
        if ("set".equals(mc.getMethodName())) {
          mc.replace("{" +
                  "if (!$2.startsWith(\"com/talnolio/javarebel\") && !$2.startsWith(\"org/zeroturnaround/javarebel\")" +
                  "     && !$2.startsWith(\"com/talnolio/jrebel\") && !$2.startsWith(\"org/zeroturnaround/jrebel\")" +
                  "     && !$2.startsWith(\"com/talnolio/xrebel\"))" +
                  "   {" +
                  "   $_ = $proceed($$);" +
                  "  }" +
                  "}");
        }
      }
    });

    // new packages are added unless the property turns it off
    if (ConfigurationFactory.getInstance().getProperty(ADD_PACKAGES) == null
            || ConfigurationFactory.getInstance().getBoolean(ADD_PACKAGES)) {
      // This also runs when the property is unset, because getProperty returning null
      // short-circuits before getBoolean is called.
      addNewPackages(pool, loader, cc);
    }
  }

  @SuppressWarnings("boxing")
  public void addNewPackages(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // The volatile flag stops reentry. The refresh calls relink or jrReLink, and those are
    // instance methods that the loop below also instruments, so without the flag each call would
    // start another refresh.
    cc.addField(CtField.make("private volatile boolean scanning = false;", cc));

    // without a relink method, a replacement is generated
    boolean useJrReLink = false;
    // getDeclaredMethod throws NotFoundException when relink is absent; any exception here selects
    // the generated replacement.
    try {
      cc.getDeclaredMethod("relink");
    } catch (Exception e) {
      useJrReLink = true;
    }

    if (useJrReLink) {
      LoggerFactory.getLogger("Jboss").info("Looks like JBoss7.1.x");

      // The generated method rebuilds the import and export path maps from the current dependency
      // list. It then swaps in a new LINKED Linkage under the object's monitor and calls notifyAll
      // to wake waiting threads. It compiles only if the target class declares the fields and
      // helpers it names.
      cc.addMethod(
              CtMethod.make("public void jrReLink() throws Exception {\n" +
                      "  final HashMap importsMap = new HashMap();\n" +
                      "  final HashMap exportsMap = new HashMap();\n" +
                      "  final Set visited = new FastCopyHashSet(16);\n" +
                      "  final FastCopyHashSet filterStack = new FastCopyHashSet(8);\n" +
                      "  final FastCopyHashSet classFilterStack = EMPTY_CLASS_FILTERS;\n" +
                      "  final FastCopyHashSet resourceFilterStack = EMPTY_PATH_FILTERS;\n" +
                      "  final Dependency[] dependencies = linkage.getSourceList();\n" +
                      "  addPaths(dependencies, importsMap, filterStack, classFilterStack, resourceFilterStack, visited);\n" +
                      "  addExportedPaths(dependencies, exportsMap, filterStack, classFilterStack, resourceFilterStack, visited);\n" +
                      "  synchronized (this) {\n" +
                      "    this.linkage = new Linkage(dependencies, Linkage.State.LINKED, importsMap, exportsMap);\n" +
                      "    notifyAll();\n" +
                      "  }\n" +
                      "}", cc));
    }

    // The choice between jrReLink and relink is fixed when the method is generated, not at run
    // time. The refresh returns early when the class loader reports no change or a scan is already
    // running; jrDoRefresh is evaluated first, so the loader is polled even during a scan. Errors
    // are logged, not thrown, and scanning is cleared in finally.
    cc.addMethod(CtMethod.make("private void refreshClassLoaderMetadata() {" +
      "  if (!((" + RefreshableModule.class.getName() + ")moduleClassLoader).jrDoRefresh() || scanning) {" +
      "    return;" +
      "  }" +
      "  StopWatch sw = " + LOG + ".createStopWatch(\"Jboss.refreshModuleMetadata\");" +
      "  try {" +
      "    scanning = true;" +
      "    " + LOG + ".trace(\"Refreshing module \'{}\' metadata\", this);" +
      "    moduleClassLoader.recalculate();" +
      "    " + ((useJrReLink) ? "jrReLink();" : "relink();") +
      "  } catch (Exception e) {" +
      "    " + LOG + ".error(\"Can\'t relink: \" + this, e); " +
      "  } finally {" +
      "    if (sw != null)" +
      "      sw.stop();" +
      "    scanning = false;" +
      "  }" +
      "  " + LOG + ".trace(\"Refreshing module \'{}\' metadata done\", this);" +
      "}", cc));

    // activate this method on all accesses
    CtMethod[] methods = cc.getDeclaredMethods();
    // The method list is read after jrReLink is added, so jrReLink also receives the hook.
    // refreshClassLoaderMetadata is private, so it does not.
    for (int i = 0; i < methods.length; i++) {
      // The hook goes only into non-static, non-private methods. The name test excludes every
      // overload named toString or equals.
      if (!Modifier.isStatic(methods[i].getModifiers()) && !Modifier.isPrivate(methods[i].getModifiers()) && !"toString".equals(methods[i].getName()) && !"equals".equals(methods[i].getName())) {
        methods[i].insertBefore("refreshClassLoaderMetadata();");
      }
    }
  }
}
