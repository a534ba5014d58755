/*
 * Patches a load-time weaver class so that the transformers it collects are not handed to
 * java.lang.instrument but are run by JRebel when classes are processed. The class gains the
 * ClassBytecodeProcessor interface, and each constructor that calls super registers the instance,
 * wrapped by WeakUtil.weakCBP, as an integration processor for the loader in its classLoader
 * field. The added _getTransformers copies the transformers list while holding that list's lock.
 * The added process method then feeds bytecode through each copied transformer in turn. Inside
 * addTransformer, calls to Instrumentation.addTransformer are replaced with an empty statement.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * JRebel will use this processor to modify Instrumentation LoadTimeWeaver
 * in such a way that addTransformer method calls won't have any effect.
 * The registered transformers are applied through JRebel instead.
 */
public class InstrumentationLoadTimeWeaverCBP extends JavassistClassBytecodeProcessor {

  /**
   * Lazily filled cache of the ClassBytecodeProcessor Class, reused across calls to process.
   */
  static Class classBytecodeProcessorClass;

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("java.lang.instrument");
    cp.importPackage("org.zeroturnaround.javarebel");    
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // An existing _getTransformers marks a class that was already patched; patching again would
    // add members that already exist, which Javassist rejects.
    try {
      ctClass.getDeclaredMethod("_getTransformers");
      LoggerFactory.getInstance().log("Already patched " + ctClass.getName());
      return; //already patched
    } catch (NotFoundException e) {}
    
    try {
      ctClass.getDeclaredField("classLoader");
    } catch (NotFoundException e) {
      // without the classLoader field we cannot register the processor, so we do not patch it at all
      LoggerFactory.getInstance().log("Skipped pathcing " + ctClass.getName());
      return;
    }
    
    
    ctClass.addInterface(cp.get((classBytecodeProcessorClass == null ? (classBytecodeProcessorClass = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : classBytecodeProcessorClass).getName()));
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for(int i = 0; i < constructors.length; i++) {

      if(constructors[i].callsSuper()) {
        constructors[i].insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0.classLoader, WeakUtil.weakCBP($0));");
      }
    }

    // Copying under the lock lets process iterate without holding it while the transformers run.
    // The class must declare a transformers field, or this source does not compile.
    ctClass.addMethod(CtNewMethod.make("public List _getTransformers() { "+
      " synchronized (this.transformers) {"+
      "  return new ArrayList(this.transformers);"+
      "}"+
    "}",ctClass));

    // Each transformer receives the output of the one before it, and a null return keeps the
    // current bytes. For example, if A returns null and B returns new bytes, the result is B's
    // bytes. The weaver's classLoader is passed instead of cl, and both the class being redefined
    // and the protection domain are passed as null. IllegalClassFormatException is rethrown
    // unchecked. The log line is built only when logging is enabled, and if toString fails, the
    // error is logged and an empty description is used.
    ctClass.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) { "+
	  " Logger log = LoggerFactory.getInstance(); "+  
      " List list = _getTransformers(); "+
	  " for (Iterator i = list.iterator(); i.hasNext();) { "+
	  "   ClassFileTransformer t = (ClassFileTransformer) i.next(); "+
	  "   try {"+        
	  "     byte[] newBytes = t.transform(this.classLoader, classname, null, null, bytecode);"+        
	  "     if (newBytes != null) {"+
	  "       bytecode = newBytes;"+
	  "       if (log.isEnabled()) {"+
	  "         String str = \"\";"+
	  "         try {"+
	  "           str = t.toString();"+
	  "         } catch (Throwable e) {"+
	  "           log.error(e);"+
	  "		  }"+
	  "         log.log(\"Class '\" + classname + \"' processed by \" + MiscUtil.identityToString(t.getClass()) + \" (\" + str + \").\");"+
	  "       }"+
	  "     }"+        
	  "   }"+
	  "   catch (IllegalClassFormatException e) { throw new RuntimeException(e); }"+        
	  " }"+
	  " return bytecode;"+
      "}",ctClass));
    // Only matching call sites inside addTransformer are emptied; the rest of that method's body
    // stays in place.
    CtMethod addTransformer = ctClass.getDeclaredMethod("addTransformer");
    addTransformer.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
    	if (m.getClassName().equals("java.lang.instrument.Instrumentation") && m.getMethodName().equals("addTransformer")) {
          m.replace("{}");
    	}
      }
    });
  }
  
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException toReport) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(toReport);
    }
  }
}
