/*
 * Applies to a stateless session container the same Javassist patch used for stateful containers,
 * without the jrReinitialize hook. Each context returned by createStatelessEJB is recorded in a
 * weak, synchronized map, and an added jrReinject() walks the recorded contexts and reruns
 * injection on them. process() probes the superclass for injectEjbInstance to choose a body: the
 * Gf3 body calls that method inside an invocation, and the Gf2 body calls the injection manager on
 * the bean and each of its interceptors.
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
 * Patches the stateless session container to track created bean contexts and
 * adds a jrReinject() method that reinjects the tracked bean instances.
 */
public class StatelessSessionContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool,
                      ClassLoader classLoader,
                      CtClass ctClass) throws Exception {
    classPool.importPackage("java.util");
    classPool.importPackage("com.sun.ejb");
    classPool.importPackage("com.sun.ejb.containers");

    // Contexts are kept as keys with null values, so a context referenced only by this map can
    // still be collected.
    ctClass.addField(CtField.make("private final Map __beanContexts = Collections.synchronizedMap(new WeakHashMap());", ctClass));

    // Records the created context ($_) after a normal return of createStatelessEJB; the field must
    // already be added so that this source compiles.
    ctClass.getDeclaredMethod("createStatelessEJB").insertAfter("{__beanContexts.put($_, null);}");

    try {
      // A NotFoundException here, raised when no injectEjbInstance is declared, sends processing
      // to the Gf2 path.
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance");
      processInjectionGf3(classPool, ctClass);
    } catch (NotFoundException e) {
      processInjectionGf2(classPool, ctClass);
    }
  }

  private void processInjectionGf2(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException, BadBytecode {
    // The key snapshot is taken under the map's lock and injection then runs unlocked on the copy,
    // so contexts added during the loop are not seen by this pass. Every interceptor instance of a
    // context with a non-null bean is injected with the same descriptor.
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
    // Recomputes the maximum stack size recorded for the generated method's bytecode.
    ctMethod.getMethodInfo().getCodeAttribute().computeMaxStack();

    ctClass.addMethod(ctMethod);
  }

  private void processInjectionGf3(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String methodName = "injectEjbInstance(ec);";
    try {
      // Example: if the superclass declares injectEjbInstance(EJBContextImpl), the generated body
      // calls injectEjbInstance(ec); otherwise it calls injectEjbInstance(ec.getEJB(), ec).
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance", classPool.get(new String[]{"com.sun.ejb.containers.EJBContextImpl"}));
    } catch (NotFoundException e) {
      methodName = "injectEjbInstance(ec.getEJB(), ec);";
    }
    
    // The finally block pairs postInvoke with preInvoke for each invocation that was created, even
    // when injection throws, but the exception still ends the loop for the remaining contexts.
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
