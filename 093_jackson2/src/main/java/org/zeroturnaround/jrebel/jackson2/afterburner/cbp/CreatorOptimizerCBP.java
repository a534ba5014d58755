/*
 * Rewrites Afterburner's CreatorOptimizer so the value-instantiator classes generated in
 * createSubclass are defined through MyClassLoader as reloadable whenever the bean class is
 * reloadable. On 2.6 and newer, each loadAndResolve call is routed to defineRelodableClass, which
 * MyClassLoaderCBP adds. On older versions the class gains the changed-base-class flag, and the
 * MyClassLoader is captured at its loadClass call. When the flag is set, an instantiator class
 * that is already loaded is redefined with freshly generated bytecode. Both paths rely on
 * MyClassLoaderCBP having made MyClassLoader implement JrMyClassLoader.
 */
package org.zeroturnaround.jrebel.jackson2.afterburner.cbp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jackson2.Jackson2VersionUtil;
import org.zeroturnaround.jrebel.jackson2.afterburner.AfterBurnerCBPHelper;
import org.zeroturnaround.jrebel.jackson2.afterburner.JrMyClassLoader;

/**
 * This CBP is responsible of tracking generated creator class.
 * 
 * For Jackson 2.6+, 
 * change target of substitution from generator to {@code MyClassLoader}.
 * 
 * For Jackson 2.5, older implementation remains.
 * 
 */
public class CreatorOptimizerCBP extends JavassistClassBytecodeProcessor {

  /**
   * The imports let the injected source strings use short names such as LoggerFactory,
   * ReloaderFactory, IntegrationFactory, JrMyClassLoader, Constructor and Method.
   */
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    // add import packages to ClassPool
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.jackson2.afterburner");
    cp.importPackage("java.lang.reflect");

    // The logger field must exist before instrumenting, because the replacement source below
    // refers to jrLogger.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Jackson2\");", ctClass));

    // The version is decided by whether Afterburner's ClassName class is in the class pool.
    if (Jackson2VersionUtil.isJackson26OrNewer(cp)) {
      manageGeneratedValueInstantiators(ctClass);
    } else {
      AfterBurnerCBPHelper.implementJrAfterBurnerGenerator(cp, ctClass);
      makeGeneratedValueInstantiatorsReloadable(cp, ctClass);
    }
  }

  /**
   * Avoid creation of duplicated GeneratedValueInstantiator.
   * 
   * Only needed for Jackson 2.6+
   */
  private void manageGeneratedValueInstantiators(final CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Only calls named loadAndResolve in createSubclass are replaced. $0 is the MyClassLoader
    // receiver and $1 and $2 are its name and bytecode arguments. For a non-reloadable _valueClass
    // the original call runs unchanged. The method name defineRelodableClass must match the
    // spelling MyClassLoaderCBP adds.
    CtMethod m = ctClass.getDeclaredMethod("createSubclass");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadAndResolve".equals(m.getMethodName())) {
          m.replace("{"
              + "  if (ReloaderFactory.getInstance().isReloadableClass(this._valueClass)) {"
              + "    $_ = ((JrMyClassLoader) $0).defineRelodableClass($1, $2);"
              + "    jrLogger.trace(\"Defined managed AfterBurner instantiator: {} \", $_);"
              + "  }"
              + "  else {"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}");
        }
      }
    });
  }

  /**
   * Invoked by {@link #process(ClassPool, ClassLoader, CtClass)}.
   * 
   * This one is about reloadable {@code GeneratedValueInstantiator}.
   * It's for AfterBurner module 2.5, which is before restructured in 2.6.
   */
  private void makeGeneratedValueInstantiatorsReloadable(final ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    // The locals are assigned at method entry from the first two parameters, so the replaced call
    // sites later in the method can pass them to generateOptimized.
    CtMethod m = ctClass.getDeclaredMethod("createSubclass");
    m.addLocalVariable("jrMyClassLoader", cp.get(JrMyClassLoader.class.getName()));
    m.addLocalVariable("jrConstructor", cp.get(Constructor.class.getName()));
    m.addLocalVariable("jrFactoryMethod", cp.get(Method.class.getName()));
    // jrMyClassLoader stays null until a loadClass call is reached, so the loadAndResolve
    // replacement relies on a loadClass call having run earlier in createSubclass.
    m.insertBefore("{"
        + "  jrMyClassLoader = null;"
        + "  jrConstructor = $1;"
        + "  jrFactoryMethod = $2;"
        + "}");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Example: after a bean class is reloaded, DeserializerModifierCBP sets the flag to true,
        // loadClass returns the previously defined instantiator, and it is redefined from
        // regenerated bytecode. With the flag false, the loaded class is returned as is. If the
        // redefinition is not managed, an error is logged and the trace line still runs.
        if ("loadClass".equals(m.getMethodName())) {
          // intercept MyClassLoader.loadClass, $0 is an instance of MyClassLoader
          m.replace("{"
              + "  jrMyClassLoader = (JrMyClassLoader) $0;"
              + "  $_ = $proceed($$);"
              // This is a reloadable class. We redefine it to replace content with reloaded one
              + "  if (hasBaseClassChanged()) {"
              + "    boolean managed =IntegrationFactory.getInstance().redefineReloadableClass($_, generateOptimized($1, jrConstructor, jrFactoryMethod));"
              + "    if (!managed) {"
              + "      jrLogger.error(\"Redefining a non-managed AfterBurner instantiator: {} \", $_);"
              + "    }"
              + "    jrLogger.trace(\"Redefined reloadable AfterBurner instantiator: {} \", $_);"
              + "  }"
              + "}"
          );
        } else if ("loadAndResolve".equals(m.getMethodName())) {
          // Defines the instantiator through the captured loader's string-name
          // defineReloadableClass, which tries the parent loader first when _cfgUseParentLoader is
          // set.
          m.replace("{"
              + "  if (ReloaderFactory.getInstance().isReloadableClass(this._valueClass)) {"
              + "    $_ = jrMyClassLoader.defineReloadableClass($1, $2);"
              + "    jrLogger.trace(\"Defined reloadable AfterBurner instantiator: {} \", $_);"
              + "  }"
              + "  else {"
              + "    $_ = $proceed($$);"
              + "  }"
              + "}");
        }
      }
    });
  }

}
