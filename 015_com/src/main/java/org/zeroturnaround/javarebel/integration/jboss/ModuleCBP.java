/*
 * Patches a JBoss Modules module in three ways. Classes under the listed package prefixes share
 * one package path. Class names containing `$$` are tried in the local loader before the fallback
 * loader. Unless `rebel.jboss.add_packages` is false, most non-private instance calls first
 * refresh the class loader's metadata and relink. That refresh runs through
 * `refreshClassLoaderMetadata`: it asks the loader, cast to `RefreshableModule`, whether a refresh
 * is due, counts concurrent refreshers under a lock, and runs `doRelink`. The last refresher to
 * leave calls `jrFinishRefresh`.
 */
package org.zeroturnaround.javarebel.integration.jboss;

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
  private static final String ADD_PACKAGES = "rebel.jboss.add_packages";
  /**
   * This is source text, spliced into the generated methods, that fetches the `"Jboss"` logger
   * when they run.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getLogger(\"Jboss\")";

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.jboss.modules");
    classPool.importPackage("java.util");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    // map all JRebel packages to a single path
    ctClass.getDeclaredMethod("pathOfClass").insertBefore("{"
        + "  String s = $1.replace('.', '/');"
        + "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\") "
        + "     || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\") "
        + "     || s.startsWith(\"com/talnolio/xrebel\")) {"
        + "    return \"org/zeroturnaround/javarebel\";"
        + "  }"
        + "}");
    // `pathOf` already receives a slash-separated path, so there is no replace step.
    // `"org/zeroturnaround/jrebel/x"` returns `"org/zeroturnaround/javarebel"`, and other paths
    // reach the original body.
    ctClass.getDeclaredMethod("pathOf").insertBefore("{"
        + "  String s = $1;"
        + "  if (s.startsWith(\"com/talnolio/javarebel\") || s.startsWith(\"org/zeroturnaround/javarebel\") "
        + "     || s.startsWith(\"com/talnolio/jrebel\") || s.startsWith(\"org/zeroturnaround/jrebel\") "
        + "     || s.startsWith(\"com/talnolio/xrebel\")) {"
        + "    return \"org/zeroturnaround/javarebel\";"
        + "  }"
        + "}");
    // added support for $$
    CtMethod m = ctClass.getDeclaredMethod("loadModuleClass");
    m.instrument(new ExprEditor() {
      boolean found = false;
      @Override
      public void edit(FieldAccess fa) throws CannotCompileException {
        // The `found` flag limits the rewrite to the first read of `fallbackLoader`. A name such
        // as `"Foo$$Proxy"` is then tried in the local loader, and a hit is returned before the
        // fallback is consulted.
        if (!found && "fallbackLoader".equals(fa.getFieldName()) && fa.isReader()) {
          found = true;
          fa.replace("if (className.indexOf(\"$$\") != -1) {" +
              "  Class c = moduleClassLoader.getLocalLoader().loadClassLocal(className, resolve);" +
              "  if (c != null)" +
              "    return c;" +
              "}" +
              "$_ = $proceed();");
        }
      }
    });
    // The property defaults to `true`, so refresh hooks are added unless it is explicitly set to
    // `false`.
    if (ConfigurationFactory.getInstance().getBoolean(ADD_PACKAGES, true)) {
      addNewPackages(classPool, classLoader, ctClass);
    }
  }

  public void addNewPackages(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("java.util.concurrent.atomic");
    // `__counter` counts refreshes in progress, `__lock` guards that count together with the
    // `jrDoRefresh` decision, and `__scanning` marks a thread that is inside `doRelink`.
    ctClass.addField(CtField.make("private final AtomicInteger __counter = new AtomicInteger();", ctClass));
    ctClass.addField(CtField.make("private final Object __lock = new Object();", ctClass));
    ctClass.addField(CtField.make("private final ThreadLocal __scanning = new ThreadLocal();", ctClass));
    // While recalculating and relinking, `__scanning` makes any patched method called on this
    // thread return early from `refreshClassLoaderMetadata` instead of recursing. Errors are
    // logged rather than thrown, and the flag is cleared in `finally`.
    ctClass.addMethod(CtMethod.make("private void doRelink() {"
        + "  StopWatch sw = " + LOG + ".createStopWatch(\"Jboss.refreshModuleMetadata\");"
        + "  try {"
        + "    " + MonitorUtil.class.getName() + "#enter(\"moduleClassLoader.recalculate\");"
        + "    __scanning.set(Boolean.TRUE);"
        + "    " + LOG + ".trace(\"Refreshing module '{}' metadata\", this);"
        + "    moduleClassLoader.recalculate();"
        + "    relink();"
        + "  } catch (Exception e) {"
        + "    " + LOG + ".error(\"Can't relink: \" + this, e);"
        + "   } finally {"
        + "    " + MonitorUtil.class.getName() + "#exit(\"moduleClassLoader.recalculate\");"
        + "    __scanning.set(null);"
        + "    if (sw != null)"
        + "      sw.stop();" +
        "  } " +
        " " + LOG + ".trace(\"Refreshing module '{}' metadata done\", this);" +
        "}", ctClass));
    // If `jrDoRefresh` is true, a refresh starts and the count goes up. If it is false with a
    // count of 0, there is nothing to do. If it is false while a refresh is running, this thread
    // joins and relinks too. Example: A starts (count 1), B joins (2), A ends (1), B ends (0), so
    // B calls `jrFinishRefresh`.
    ctClass.addMethod(CtMethod.make("private void refreshClassLoaderMetadata() {"
        + "  if (moduleClassLoader == null) {"
        + "    return;"
        + "  }"
        + "  if (__scanning.get() != null) {"
        + "    return;"
        + "  }"
        + "  synchronized (__lock) {"
        + "    if ((("+ RefreshableModule.class.getName() +") moduleClassLoader).jrDoRefresh())" +
      "      {" +
      "        __counter.incrementAndGet();" +
      "      } else if (__counter.get() == 0) {" +
      "        return;" +
      "      } else {" +
      "        " + LOG + ".info(\"Paralell refreshing module '{}' metadata\", this);" +
      "        __counter.incrementAndGet();" +
      "      }" +
      "  }"
        + "  try {"
        + "    doRelink();"
        + "  } finally {"
        + "    synchronized (__lock) {"
        + "      if (__counter.decrementAndGet() == 0) {"
        + "        (("+ RefreshableModule.class.getName() +") moduleClassLoader).jrFinishRefresh();"
        + "      }"
        + "    }"
        + "  }"
        + "}", ctClass));
    // add refresh hooks
    CtMethod[] declaredMethods = ctClass.getDeclaredMethods();
    // The methods are listed after the private helpers were added, so the private test also keeps
    // `doRelink` and `refreshClassLoaderMetadata` from calling themselves. Static methods,
    // `getName`, `toString` and `equals` get no hook.
    for (int i = 0; i < declaredMethods.length; i++) {
      if (!Modifier.isStatic(declaredMethods[i].getModifiers())
          && !Modifier.isPrivate(declaredMethods[i].getModifiers())
          && !"getName".equals(declaredMethods[i].getName())
          && !"toString".equals(declaredMethods[i].getName())
          && !"equals".equals(declaredMethods[i].getName())) {
        declaredMethods[i].insertBefore("refreshClassLoaderMetadata();");
      }
    }
  }
}
