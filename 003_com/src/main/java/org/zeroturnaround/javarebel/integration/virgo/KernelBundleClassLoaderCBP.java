/*
 * Turns the class loader class given to process into a ClassBytecodeProcessor that registers
 * itself when constructed and runs its own ClassFileTransformers on bytecode. Its defineClass is
 * wrapped with enter and exit calls on ClassLoaderBytecodeProcessorMonitor, keyed by the class
 * name. The added process method checks that monitor first and returns the bytes unchanged while
 * the same loader is defining that class. Class references are looked up by name once and kept in
 * static fields.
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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class KernelBundleClassLoaderCBP extends JavassistClassBytecodeProcessor {
  // lazily resolved class references
  static Class classBytecodeProcessorCache;
  static Class weakUtilCache;
  static Class stringCache;
  static Class monitorCache;

  /**
   * Adds the interface before the generated process method, so the registration inserted into the
   * constructors can pass $0 as a ClassBytecodeProcessor.
   */
  public void process(ClassPool classPool, ClassLoader loaderArg, CtClass cc) throws Exception {
    classPool.importPackage("java.util");
    classPool.importPackage("java.lang.instrument");
    classPool.importPackage("org.zeroturnaround.javarebel");
    
    cc.addInterface(classPool.get((classBytecodeProcessorCache == null ? classBytecodeProcessorCache = lookupClass("org.zeroturnaround.javarebel.ClassBytecodeProcessor") : classBytecodeProcessorCache).getName()));
        
    // register ClassBytecodeProcessor upon construction
    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Only constructors that call super get the registration; a constructor delegating through
      // this(...) ends in one that does, so each instance registers once.
      if (constructor.callsSuper()) {
        constructor.insertAfter(
            "IntegrationFactory.getInstance().addIntegrationProcessor($0, " +
                (weakUtilCache == null ? weakUtilCache = lookupClass("org.zeroturnaround.javarebel.integration.util.WeakUtil") : weakUtilCache).getName() + ".weakCBP($0), true);"
        );
      }
    }
    
    // now instrument defineClass method
    
    CtMethod defineClassMethod = cc.getDeclaredMethod("defineClass");

    // The local copies defineClass's first argument so the nested defineClass call can report the
    // class name to the monitor.
    defineClassMethod.addLocalVariable("__className", classPool.get((stringCache == null ? stringCache = lookupClass("java.lang.String") : stringCache).getName()));
    
    defineClassMethod.insertBefore("{__className = $1;" +
        "}");

    defineClassMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m)
          throws CannotCompileException
      {
        if ("defineClass".equals(m.getMethodName())) {
          // Only the nested defineClass calls are wrapped with enter; $proceed keeps the original
          // call and its result.
          m.replace(
              "{" + (monitorCache == null ? monitorCache = lookupClass("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor") : monitorCache).getName() + ".enter(this, __className);" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });

    // The true flag runs exit as a finally block, so the monitor is released even if defineClass
    // throws.
    defineClassMethod.insertAfter(
            (monitorCache == null ? monitorCache = lookupClass("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor") : monitorCache).getName() + ".exit(this, $1);", true);
    
    // implement ClassBytecodeProcessor   
    cc.addMethod(CtNewMethod.make(
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
          "  if (" + (monitorCache == null ? monitorCache = lookupClass("org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor") : monitorCache).getName() + ".isActive(cl, classname)) {" + // skip bytecode processing if inside defineClass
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

/**
 * A ClassNotFoundException becomes a NoClassDefFoundError with the original as its cause.
 */
static Class lookupClass(String name)
{
    try {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    } catch(Throwable t) {
        throw rethrow(t);
    }
}

/**
 * The unchecked cast lets any Throwable leave without a throws clause; the RuntimeException return
 * type only lets callers write throw rethrow(t).
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
{
    throw (T) t;
}
}
