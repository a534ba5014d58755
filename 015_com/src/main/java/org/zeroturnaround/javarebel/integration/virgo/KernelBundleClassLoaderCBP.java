/*
 * Makes a class loader act as its own ClassBytecodeProcessor. Each constructor that calls super
 * registers the loader, through a weak wrapper, with IntegrationFactory. Inner defineClass calls
 * are bracketed by ClassLoaderBytecodeProcessorMonitor enter and exit. The added process method
 * returns the bytes unchanged while the monitor reports the class as active for that loader.
 * Otherwise it runs the loader's classFileTransformers over the bytes when shouldInstrument
 * accepts the class name.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

/**
 * Hook CBP processors into KernelBundleClassLoader#defineClass().
 */
public class KernelBundleClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, final CtClass cc) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.lang.instrument");
    cp.importPackage("org.zeroturnaround.javarebel");
    cc.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));

    CtConstructor[] ctors = cc.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor ctor = ctors[i];
      // Constructors that delegate through this(...) are skipped, so each new loader registers
      // only once, from the constructor that reaches super.
      if (!ctor.callsSuper()) continue;

      // $0 is the new loader instance.
      ctor.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " +
                       WeakUtil.class.getName()+".weakCBP($0), true);");
    }

    CtMethod m = cc.getDeclaredMethod("defineClass");
    // The class name is saved at entry because inside the replace below, $1 would refer to the
    // inner call's first argument, not the outer method's.
    m.addLocalVariable("__className", cp.get(String.class.getName()));
    m.insertBefore("{__className = $1;}");
    // Every call named defineClass in the body is wrapped, with enter called just before it.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if("defineClass".equals(m.getMethodName()))
          m.replace("{" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, __className);" +
                    "  $_ = $proceed($$);" +
                    "}");
      }
    });
    // The true flag makes exit run as a finally block, so it also runs when defineClass throws.
    m.insertAfter(ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);", true);

    // Class names arrive with slashes, are converted to dots for shouldInstrument, and are
    // converted back for transform, because ClassFileTransformer expects internal names. A null
    // result from a transformer keeps the previous bytes. Each transformer receives the output of
    // the one before it.
    cc.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
                                  "  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {" +
                                  "    return bytecode;" +
                                  "  }" +
                                  "  classname = classname.replace('/', '.');" +
                                  "  if (shouldInstrument(classname)) {" +
                                  "    for (Iterator i = this.classFileTransformers.iterator(); i.hasNext(); ) {" +
                                  "      ClassFileTransformer transformer = (ClassFileTransformer) i.next();" +
                                  "      byte[] newBytes = transformer.transform(this, classname.replace('.', '/'), null, this.domain, bytecode);" +
                                  "      if (newBytes != null)" +
                                  "        bytecode = newBytes;" +
                                  "    }" +
                                  "  }" +
                                  "  return bytecode;" +
                                  "}", cc));
  }
}
