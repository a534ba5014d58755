/*
 * Rewrites a class-loader class so that it serves as its own bytecode processor, sending class
 * bytes through its `weavingTransformer` field. Each constructor that calls a superclass
 * constructor registers the new instance with `IntegrationFactory` through a weak wrapper. The
 * added `process` method transforms only classes this loader can find itself.
 * `findResourceInternal` stops weaving resource bytes, and every loader returned by
 * `getThrowawayClassLoader` is registered with a resource source.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers Tomcat instrumentable ClassLoaders as bytecode processors.
 */
public class TomcatInstrumentableClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor { //NOPMD

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Gives the same policy for every pool and loader, whatever the class.
    return CachingPolicy.NEVER;
  }

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util"); //NOPMD

    // If the superclass cannot be resolved, the class is left unchanged and returns early, because
    // the added method calls `super.findResource`.
    try {
      clazz.getSuperclass();
    } catch (NotFoundException e) {
      return;
    }
    // The interface is added before its `process` method is compiled at the `addMethod` step, so
    // the class is complete only once both steps have run.
    clazz.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
    for (CtConstructor c : clazz.getConstructors()) {
      // Constructors that delegate with this(...) are skipped, so the chain registers each
      // instance once, in the super-calling constructor.
      if (c.callsSuper()) {// this calls super constructor
        // The code runs after the body, on the constructed instance (`$0`).
        c.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, WeakUtil.weakCBP($0));");
      }
    }

    // For example, "a.b.C" is looked up as "a/b/C.class"; if not found, the input bytes are
    // returned as is.
    String m = "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {"
      + "  if (super.findResource(classname.replace('.', '/') + \".class\") == null) {"
      + "    return bytecode;" + "  } "
      + "  return weavingTransformer.transformIfNecessary(classname, bytecode);" + "}";

    clazz.addMethod(CtNewMethod.make(m, clazz));

    // skip the weaving transformer when loading resources; return the original bytes
    clazz.getDeclaredMethod("findResourceInternal").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall ce) throws CannotCompileException {
        if ("transformIfNecessary".equals(ce.getMethodName())) {
          // `$2` is the second argument of `transformIfNecessary`, assigned as the call's result.
          ce.replace("$_ = $2;");
        }
      }
    });

    // register the throwaway class loader with a resource source backed by its findResource
    clazz.getDeclaredMethod("getThrowawayClassLoader").insertAfter(
        "IntegrationFactory.getInstance().registerClassLoader($_, new FindResourceClassResourceSource($_));");
  }

}
