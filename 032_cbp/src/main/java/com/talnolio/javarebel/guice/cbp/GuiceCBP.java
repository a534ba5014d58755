/*
 * Replaces Guice's static createInjector(Stage, Iterable) so that callers get an Injector proxy
 * instead of the injector it builds. The original method is kept under a new name, and a handler
 * holding the real injector does the forwarding.
 */
package com.talnolio.javarebel.guice.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GuiceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {    
    
    classPool.importPackage("com.google.inject");
    classPool.importPackage("org.zeroturnaround.bundled.javassist.util.proxy");
    CtClass[] paramTypes = classPool.get(new String[] { "com.google.inject.Stage", "java.lang.Iterable" });
    CtMethod createMethod = ctClass.getDeclaredMethod("createInjector", paramTypes);
    // Renaming first frees the createInjector(Stage, Iterable) signature for the wrapper added
    // next. Adding the wrapper while the old name was still present would clash.
    createMethod.setName("jrCreateInjector");
    // The proxy instance is created before the renamed original runs. Its handler then receives
    // the real injector, the proxy itself, the stage and the modules.
    ctClass.addMethod(CtMethod.make("public static Injector createInjector(Stage stage, Iterable modules) {" +
    "   InjectorProxyFactory jrProxyFactory = new InjectorProxyFactory();" +
    "   jrProxyFactory.setInterfaces(new Class[] {Injector.class});" +
        "   Injector proxy = (Injector)jrProxyFactory.createClass().newInstance();"+
        "   Injector target = jrCreateInjector(stage, modules);"+
        "   ((ProxyObject)proxy).setHandler(new JrInjectorProxy(target, proxy, stage, modules));"+
        "   return proxy;"+
        "}", ctClass));
  }
}
