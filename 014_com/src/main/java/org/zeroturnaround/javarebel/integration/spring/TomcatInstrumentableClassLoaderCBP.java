/*
 * Patches a class loader class so that JRebel drives its weaving. Every constructor registers the
 * instance as an integration processor for itself. The added process method weaves only classes
 * that the loader can find as its own resources. The loader returned by getThrowawayClassLoader is
 * registered with a FindResourceClassResourceSource. Inside findResourceInternal, calls to this
 * class's extraResourceMethodReplaceHack are redirected to extraResourceMethod, and the result is
 * passed through WinCaseFix.fix.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * JRebel will use this processor to modify tomcat instrumentable class loaders
 * so that their weaving transformer is applied through JRebel and their
 * throwaway class loaders are registered with JRebel.
 */
public class TomcatInstrumentableClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Lazily filled cache of the ClassBytecodeProcessor Class.
   */
  static Class classBytecodeProcessorClass;

  public void process(ClassPool cp, ClassLoader classLoader, final CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    try {
      // If the pool cannot resolve the superclass, the class is left unpatched. The injected
      // process calls super.findResource, which needs the superclass to compile.
      ctClass.getSuperclass();
    } catch (NotFoundException e) {
      return;
    }
    
    ctClass.addInterface(cp.get((classBytecodeProcessorClass == null ? (classBytecodeProcessorClass = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : classBytecodeProcessorClass).getName()));
    CtConstructor[] constructors = ctClass.getConstructors();
    for(int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, WeakUtil.weakCBP($0));");
    }

    // The name is mapped to a resource path, for example "com.x.Foo" becomes "com/x/Foo.class". If
    // super.findResource returns null, the bytes are returned unchanged; otherwise the class's
    // weavingTransformer field decides whether to weave.
    ctClass.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { "+
    	" if (super.findResource(classname.replace('.', '/') + \".class\") == null) {"+
    	"   return bytecode;"+
    	" } "+
    	" return weavingTransformer.transformIfNecessary(classname, bytecode);"+
      "}",ctClass));
    
    CtMethod getResourceMethod = ctClass.getDeclaredMethod("findResourceInternal");
    getResourceMethod.instrument(new ExprEditor() {
      public void edit(MethodCall c) throws CannotCompileException {
        // A call matches only when both its name and its declaring class equal the processed
        // class; $$ forwards the original arguments unchanged.
        if (c.getMethodName().equals("extraResourceMethodReplaceHack") && c.getClassName().equals(ctClass.getName())) {
            c.replace("org.zeroturnaround.javarebel.integration.util.WinCaseFix.fix($0.extraResourceMethod($$));");
        }
      }
    });           

    CtMethod getThrowawayClassLoaderMethod = ctClass.getDeclaredMethod("getThrowawayClassLoader");
    // $_ is the loader being returned. insertAfter code runs only on a normal return, so nothing
    // is registered when the method throws.
    getThrowawayClassLoaderMethod.insertAfter("IntegrationFactory.getInstance().registerClassLoader($_, new FindResourceClassResourceSource($_));");
  }
  
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException toReport) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(toReport);
    }
  }
}
