/*
 * Runs only when the loader passes Util.isWildFly. Each public declared method is copied to
 * "__name", and the original body is replaced by a call to that copy. The caching key uses the
 * same isWildFly flag, so patched and unpatched outputs are cached apart.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

/**
 * Wraps every public method of the stream in a block synchronized on the stream instance.
 */
public class DelegatingPrintStreamCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    if (!Util.isWildFly(pool, loader))
      return;
    // The array is taken before any copies are added, so the new "__" methods are not patched
    // again. Inherited methods and constructors are not included.
    for (CtMethod m: ctClass.getDeclaredMethods()) {
      patch(m, ctClass);
    }
  }
  private void patch(CtMethod orig, CtClass ctClass) throws CannotCompileException {
    int mod =  orig.getModifiers();
    // Non-public methods are left as they are.
    if (!Modifier.isPublic(mod))
      return;
    
    Util.log.debug("DelegatingPrintStreamCBP Patching " + orig.getName() + " " +orig.getSignature());

    CtMethod copy = CtNewMethod.copy(orig, "__"+orig.getName(), ctClass, null);
    ctClass.addMethod(copy);
    
    // The return keyword is dropped only when the return type's class cannot be found in the pool.
    String keyword = "return";
    try {
      orig.getReturnType();
    } catch (NotFoundException e) {
      keyword="";
    }
    
    orig.setBody(
        "{" + 
        "  synchronized (this) {" + keyword +
        "  " + copy.getName()+"($$);" +
        "  }" + 
        "}");
    
  }
  
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    return CachingPolicy.keyOnFlags(Util.isWildFly(pool, loader));
  }
  
}
