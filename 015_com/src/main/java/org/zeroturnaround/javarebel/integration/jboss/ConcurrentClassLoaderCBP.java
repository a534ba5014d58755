/*
 * Patches a JBoss Modules class loader so that classes and resources `MiscIntegrationFactory`
 * marks as system ones are looked up on the system side before the loader's own logic.
 * `performLoadClass`, `getResource` and `getResourceAsStream` each get a guard whose lookup
 * expression comes from a `LoaderHelper`, chosen by which JBoss Modules classes the pool can see.
 * When `performLoadClassChecked` exists, each `LoadRequest` creation in it is followed by a call
 * to `disableWaitForPluginInit` for this loader.
 */
package org.zeroturnaround.javarebel.integration.jboss;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ConcurrentClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.jboss.modules");
    classPool.importPackage("org.zeroturnaround.javarebel");
    // Order matters: `JDKSpecific` selects the `Wildfly11` helper first, and only without it does
    // `Utils.getSystemClass` select `Wildfly32`. Otherwise the `definingLoader` expressions are
    // used.
    boolean newInternalStructure = classPool.getOrNull("org.jboss.modules.JDKSpecific") != null;
    LoaderHelper loader;
    CtMethod performLoadClass = ctClass.getDeclaredMethod("performLoadClass");
    if (newInternalStructure) {
      classPool.importPackage("org.jboss.modules");
      loader = new LoaderHelperWildfly11();
    } else if (JavassistUtil.hasDeclaredMethod(classPool, "org.jboss.modules.Utils", "getSystemClass")) {
      loader = new LoaderHelperWildfly32();
    } else {
      loader = new LoaderHelperJboss();
    }
    // A `ClassNotFoundException` is swallowed, so a miss on the system side falls through to the
    // original lookup instead of failing.
    performLoadClass.insertBefore("if (MiscIntegrationFactory.getInstance().isRebelSystemClass(className)) {"
        + "  try {"
        + "    return " + loader.systemClass() + ";"
        + "  } catch (ClassNotFoundException e) {"
        + "  }"
        + "}");
    // A `null` result likewise falls through to the original method body.
    ctClass.getDeclaredMethod("getResource").insertBefore(
        "if (MiscIntegrationFactory.getInstance().isRebelSystemResource($1)) {"
            + "  java.net.URL result = " + loader.systemResource() + ";"
            + "  if (result != null)"
            + "    return result;"
            + "}");
    ctClass.getDeclaredMethod("getResourceAsStream").insertBefore(
        "if (MiscIntegrationFactory.getInstance().isRebelSystemResource($1)) {"
            + "  java.io.InputStream result = " + loader.systemResourceAsStream() + ";"
            + "  if (result != null)"
            + "    return result;"
            + "}");
    // optional: the method does not exist in every version
    try {
      // Versions lacking this method throw `NotFoundException`, which is caught so that the three
      // guards above still apply.
      CtMethod performLoadClassChecked = ctClass.getDeclaredMethod("performLoadClassChecked");
      performLoadClassChecked.instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          if (e.getClassName().endsWith("LoadRequest")) {
            // `$proceed($$)` keeps the original construction and its result, and the plugin-init
            // call runs right after it.
            e.replace("$_ = $proceed($$);" + "org.zeroturnaround.javarebel.MiscIntegrationFactory.getInstance().disableWaitForPluginInit(this);");
          }
        }
      });
    } catch (NotFoundException e) {
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
    // Keyed on the same two checks that choose the helper in `process`, the only inputs here that
    // change the generated code.
    return CachingPolicy.keyOnFlags(
        classPool.getOrNull("org.jboss.modules.JDKSpecific") != null,
        JavassistUtil.hasDeclaredMethod(classPool, "org.jboss.modules.Utils", "getSystemClass")
    );
  }

  /**
   * Each method returns Java source text that is compiled into the inserted code. Names such as
   * `className`, `name`, `definingLoader` and `$1` must resolve in the patched method's scope.
   */
  interface LoaderHelper {
    String systemResourceAsStream();

    String systemResource();

    String systemClass();
  }

  static class LoaderHelperJboss implements LoaderHelper {
    @Override
    public String systemResourceAsStream() {
      // When `definingLoader` is `null`, it falls back to the system class loader with the
      // method's first argument.
      return "definingLoader != null ? definingLoader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream($1)";
    }

    @Override
    public String systemResource() {
      return "definingLoader != null ? definingLoader.getResource(name) : ClassLoader.getSystemResource($1)";
    }

    @Override
    public String systemClass() {
      // When `definingLoader` is `null`, the loader's own `findSystemClass` is used.
      return "definingLoader != null ? definingLoader.loadClass(className) : findSystemClass(className)";
    }
  }

  static class LoaderHelperWildfly11 implements LoaderHelper {
    @Override
    public String systemResourceAsStream() {
      return "JDKSpecific.getSystemResourceAsStream(name)";
    }

    @Override
    public String systemResource() {
      return "JDKSpecific.getSystemResource(name)";
    }

    @Override
    public String systemClass() {
      return "JDKSpecific.getSystemClass(this, className)";
    }
  }

  static class LoaderHelperWildfly32 implements LoaderHelper {
    @Override
    public String systemResourceAsStream() {
      return "Utils.getSystemResourceAsStream(name)";
    }

    @Override
    public String systemResource() {
      return "Utils.getSystemResource(name)";
    }

    @Override
    public String systemClass() {
      return "Utils.getSystemClass(this, className)";
    }
  }
}
