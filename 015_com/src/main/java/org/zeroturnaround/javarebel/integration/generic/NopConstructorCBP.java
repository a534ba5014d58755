/*
 * Bytecode processor that gives each class it processes an extra constructor whose only parameter
 * is Nop; interfaces, annotations and enums are left unchanged. One shared instance is exposed
 * through getInstance, and the processor opts out of caching its results.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds a constructor taking a single Nop argument to every instantiable class.
 */
public final class NopConstructorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  private final static JavassistClassBytecodeProcessor INSTANCE = new NopConstructorCBP();

  public static JavassistClassBytecodeProcessor getInstance() {
    return INSTANCE; // stateless
  }
  
  private NopConstructorCBP() { }
  
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    if (cc.isInterface() || cc.isAnnotation() || cc.isEnum()) return; // these are not instantiable types
    
    // Parameter list for the new constructor: a single Nop argument.
    CtClass[] ccs = pool.get(new String[] { Nop.class.getName() });
    CtConstructor constructor;
    
    // Only a direct Object subclass gets an empty body. Every other class gets the Javassist
    // default form, which passes the Nop parameter on to the superclass constructor, so it relies
    // on the superclass having a Nop constructor as well, as it does when the superclass went
    // through this processor too.
    if (Object.class.getName().equals(cc.getSuperclass().getName())) { // direct java.lang.Object subclasses
      constructor = CtNewConstructor.make(ccs, null, "{}", cc);
    } else {
      // will add call to super() as first statement
      constructor = CtNewConstructor.make(ccs, null, cc); 
    }
    
    cc.addConstructor(constructor);
  }
  
  /**
   * NEVER makes the class cache skip this processor's output.
   */
  @Override protected CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader cl) {
    return CachingPolicy.NEVER;
  }
}
