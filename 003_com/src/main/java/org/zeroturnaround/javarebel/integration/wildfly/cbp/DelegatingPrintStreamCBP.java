/*
 * On WildFly only, makes every public method declared by the target class run while holding the
 * instance's own monitor. Each such method's code is first copied to a new method whose name is
 * prefixed with "__". The original body is then replaced by one that calls the copy with the same
 * arguments inside synchronized (this). Non-public methods are left unchanged.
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
import org.zeroturnaround.javarebel.integration.wildfly.Log;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class DelegatingPrintStreamCBP extends JavassistClassBytecodeProcessor {



  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {    
    if (!Util.isWildFly(classPool, classLoader)) {
      return;
    }
    
    // Wrap each public method in a synchronized(this) block
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod method = methods[i];
      patch(method, ctClass);
    }
  }

  
  private void patch(CtMethod method, CtClass clazz) throws CannotCompileException {
    if (!Modifier.isPublic(method.getModifiers())) {
      return;
    }    
    Log.log.debug("DelegatingPrintStreamCBP Patching " + method.getName() + " " + method.getSignature());
    
    // The copy must be added before the body is replaced, since the new body calls it; for
    // example, print becomes __print.
    CtMethod copyMethod = CtNewMethod.copy(method, "__" + method.getName(), clazz, null);
    clazz.addMethod(copyMethod);
    String returnStatement = "return";
    // "return" is dropped from the delegating call only when getReturnType throws
    // NotFoundException.
    try {
      method.getReturnType();
    } catch (NotFoundException nfe) {
      returnStatement = "";
    }

    String methodBody =
      "{" +
      "  synchronized (this) {" +
      returnStatement + "" +        
      "  " + copyMethod.getName() + "($$);" +
      "  }" +
      "}";
    method.setBody(methodBody);
  }
}
