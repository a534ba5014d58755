/*
 * Uses Javassist to rewrite a stateful session container class so that each bean context returned
 * by createBeanInstance is recorded in a weak, synchronized map. It also adds a jrReinject()
 * method that walks those recorded contexts and runs injection on them again. process() probes the
 * superclass for injectEjbInstance to choose a body: if it is found, the Gf3 variant reuses that
 * method inside an invocation; otherwise the Gf2 variant calls the injection manager directly on
 * the bean and its interceptors.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches the stateful session container to track created bean contexts and
 * adds a jrReinject() method that reinjects the tracked bean instances.
 */
public class StatefulSessionContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool,
                      ClassLoader classLoader,
                      CtClass ctClass) throws Exception {
    // These imports let the unqualified names in the source strings below, such as Map,
    // WeakHashMap and EJBContextImpl, compile against the pool.
    classPool.importPackage("java.util");
    classPool.importPackage("com.sun.ejb");
    classPool.importPackage("com.sun.ejb.containers");
    classPool.importPackage("org.zeroturnaround.javarebel");
    
    // Contexts are stored as map keys with null values, so a context that is held only here can
    // still be garbage collected, and the synchronized wrapper guards puts from concurrent calls.
    ctClass.addField(CtField.make("private final Map __beanContexts = Collections.synchronizedMap(new WeakHashMap());", ctClass));
    // The empty jrReinitialize() must exist on the superclass before the next line, because the
    // inserted call is compiled against it.
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void jrReinitialize() {}", ctClass.getSuperclass()));
    ctClass.getDeclaredMethod("createBeanInstance").insertBefore("{jrReinitialize();}");
    // $_ is the context that createBeanInstance returns, and insertAfter code runs only on a
    // normal return, so a failed creation records nothing.
    ctClass.getDeclaredMethod("createBeanInstance").insertAfter("{__beanContexts.put($_, null);}");

    try {
      // getDeclaredMethod throws NotFoundException when the superclass declares no method of that
      // name, and that exception selects the Gf2 path.
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance");
      processInjectionGf3(classPool, ctClass);
    } catch (NotFoundException e) {
      processInjectionGf2(classPool, ctClass);
    }
  }

  private void processInjectionGf2(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException, BadBytecode {
    // The keys are copied to a list while holding the map's lock, because iterating a synchronized
    // map's view needs manual locking, and injection then runs on the copy outside the lock.
    // Contexts whose getEJB() is null are skipped.
    CtMethod ctMethod = CtNewMethod.make(
            "public void jrReinject() {" +
            "  Collection beanContexts;" +
            "  synchronized(__beanContexts) {" +
            "    beanContexts = new ArrayList(__beanContexts.keySet());" +
            "  }" +
            "  for (Iterator i = beanContexts.iterator(); i.hasNext();) {" +
            "    EJBContextImpl ec = (EJBContextImpl) i.next();" +
            "    if (ec.getEJB() != null) {" +
            "      injectionManager.injectInstance(ec.getEJB(), ejbDescriptor, false);" +

                 // inject interceptors
            "      Object[] interceptors = ec.getInterceptorInstances();" +
            "      for (int j = 0; j < interceptors.length; j++) {" +
            "        injectionManager.injectInstance(interceptors[j], ejbDescriptor, false);" +
            "      }" +
            "    }" +
            "  }" +
            "}",
            ctClass);
    // Recomputes the maximum stack depth recorded in the generated method's code attribute before
    // the method is added.
    ctMethod.getMethodInfo().getCodeAttribute().computeMaxStack();

    ctClass.addMethod(ctMethod);
  }

  private void processInjectionGf3(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodName = "injectEjbInstance(ec);";
    try {
      // Probes for the single-argument overload that takes EJBContextImpl; if it is missing, the
      // generated call becomes injectEjbInstance(ec.getEJB(), ec).
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance", classPool.get(new String[]{"com.sun.ejb.containers.EJBContextImpl"}));
    } catch (NotFoundException e) {
      methodName = "injectEjbInstance(ec.getEJB(), ec);";
    }
    
    // Each injection runs between preInvoke and postInvoke of an invocation created for the bean,
    // and the finally block calls postInvoke only when ejbInv was set to a non-null invocation.
    ctClass.addMethod(CtNewMethod.make(
            "public void jrReinject() {" +
            "  Collection beanContexts;" +
            "  synchronized(__beanContexts) {" +
            "    beanContexts = new ArrayList(__beanContexts.keySet());" +
            "  }" +
            "  for (Iterator i = beanContexts.iterator(); i.hasNext();) {" +
            "    EJBContextImpl ec = (EJBContextImpl) i.next();" +
            "    if (ec.getEJB() != null) {" +
            "      EjbInvocation ejbInv = null;" +
            "      try {" +
            "        ejbInv = super.createEjbInvocation(ec.getEJB(), ec);" +
            "        this.invocationManager.preInvoke(ejbInv);" +
            "        " + methodName + "" +
            "      } finally {" +
            "        if (ejbInv != null)" +
            "          this.invocationManager.postInvoke(ejbInv);" +
            "      }" +
            "    }" +
            "  }" +
            "}",
            ctClass));
  }
}
