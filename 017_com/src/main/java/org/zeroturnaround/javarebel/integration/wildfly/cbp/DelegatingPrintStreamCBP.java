/*
 * On WildFly only, rewrites each public method declared by the processed class so that it locks
 * the instance and calls a renamed copy holding the original code. The process method checks the
 * server and walks the declared methods. For each public one, patch adds a "__" copy to the class
 * and replaces the original body, so the original logic runs inside synchronized (this).
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

/**
 * Makes every public method synchronize on the stream by delegating to a renamed copy of the method.
 */
public class DelegatingPrintStreamCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    if (!Util.isWildFly(classPool, classLoader)) {
      return;
    }    
    
    // The array is taken before any copy is added, so this loop never visits the "__" copies that
    // patch creates.
    CtMethod[] methods = ctClass.getDeclaredMethods();

    for (int i = 0; i < methods.length; i++) {
      patch(methods[i], ctClass);
    }
  }

  private void patch(CtMethod method, CtClass cclass) throws CannotCompileException {
    if (!Modifier.isPublic(method.getModifiers()))
      return;
    
    Util.log.debug("DelegatingPrintStreamCBP Patching " + method.getName() + " " + method.getSignature());

    CtMethod deligate = CtNewMethod.copy(method, "__" + method.getName(), cclass, null);
    cclass.addMethod(deligate);
    // The new body returns the copy's result unless the return type cannot be resolved; in that
    // case the copy is called as a plain statement.
    String retText = "return";
    try {
      method.getReturnType();
    } catch (NotFoundException e) {
      retText = "";
    }
    method.setBody("{" + 
    		"  synchronized (this) {" + retText + "  " + deligate.getName() + "($$);" + 
    	    "  }" + 
    	    "}");
  }
}
