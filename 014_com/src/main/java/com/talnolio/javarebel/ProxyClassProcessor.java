/*
 * Instruments the JDK proxy factory so that each generated proxy class can be swapped for a
 * reloaded one. It picks the method that builds proxy classes and stores that method's second
 * argument, the interface array, in a new local named interfaces. It then lets
 * ProxyDefineClassEditor rewrite the define calls inside the method, and those rewritten calls
 * read that local.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Proxy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/** Support for Proxy interfaces reload due to interface method changes.*/
public class ProxyClassProcessor extends JavassistClassBytecodeProcessor {

  public static final String proxyClassName = Proxy.class.getName();

  public static final String proxyFactoryClassName = proxyClassName + "$ProxyClassFactory";

  public ProxyClassProcessor() {
  }

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {

    CtMethod m = null;
    // The nested factory class builds proxies in apply(ClassLoader, Class[]). Other classes are
    // searched for getProxyClass0 and then getProxyClass, and a NotFoundException from that last
    // lookup propagates.
    if (proxyFactoryClassName.equals(ctClass.getName())) {
      m = ctClass.getDeclaredMethod("apply", new CtClass[] { cp.get(ClassLoader.class.getName()), cp.get(Class[].class.getName()) });
    } else {
      // some JDKs have getProxyClass0 instead of getProxyClass
      try {
        m = ctClass.getDeclaredMethod("getProxyClass0");
      }
      catch (NotFoundException e) {
        // ignored
      }
      if (m == null) {
        m = ctClass.getDeclaredMethod("getProxyClass");
      }
    }

    m.addLocalVariable("interfaces", cp.get(Class[].class.getName()));
    m.insertBefore("interfaces = $2;");

    m.instrument(new ProxyDefineClassEditor(this));
  }
}
