/*
 * Javassist processor that instruments the method in which java.lang.reflect.Proxy creates proxy
 * classes. That method is apply on the nested ProxyClassFactory, or else getProxyClass0, falling
 * back to getProxyClass. The processor stores the method's second argument, the interface array,
 * in a new local named jrInterfaces, then hands the method to ProxyGeneratorEditor, whose
 * replacement code reads that local.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Proxy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProxyClassProcessor extends JavassistClassBytecodeProcessor {

  public static final String PROXY_CLASS_NAME = Proxy.class.getName();
  public static final String PROXY_FACTORY_CLASS_NAME = PROXY_CLASS_NAME + "$ProxyClassFactory";


  public void process(ClassPool cpool, ClassLoader myLoader, CtClass clazz) throws Exception {
    CtMethod method = null;

    if (PROXY_FACTORY_CLASS_NAME.equals(clazz.getName())) {
      // Proxy class with a nested factory class
      method = clazz.getDeclaredMethod("apply", new CtClass[]{cpool.get(ClassLoader.class.getName()), cpool.get(Class[].class.getName())});
    } else {
      // getDeclaredMethod signals a missing method with NotFoundException rather than null, so the
      // catch leaves method null and triggers the fallback lookup.
      try {
        method = clazz.getDeclaredMethod("getProxyClass0");
      } catch (NotFoundException e) {
        // fall back to getProxyClass below
      }
      if (method == null) {
        method = clazz.getDeclaredMethod("getProxyClass");
      }
    }

    // The local must be declared before insertBefore assigns it and before the editor's
    // replacement code reads it; $2 is the method's second parameter.
    method.addLocalVariable("jrInterfaces", cpool.get(Class[].class.getName()));
    method.insertBefore("jrInterfaces = $2;");

    method.instrument(new ProxyGeneratorEditor(this, clazz));
  }
}
