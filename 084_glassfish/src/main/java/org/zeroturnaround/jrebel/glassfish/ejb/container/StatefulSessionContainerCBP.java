/*
 * Instruments a GlassFish stateful session container class so the bean contexts it has created can
 * be re-injected later. Each value returned by createBeanInstance is recorded as a key in a
 * synchronized WeakHashMap field. The superclass gets an empty jrReinitialize, which
 * createBeanInstance now calls before anything else. A jrReinject method is then added that walks
 * a snapshot of the recorded keys and reinjects each context whose bean is non-null. Its body
 * depends on whether the superclass declares injectEjbInstance.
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

public class StatefulSessionContainerCBP extends JavassistClassBytecodeProcessor {

  @Override()
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Keys are the values createBeanInstance returns, later cast to EJBContextImpl, and only the
    // keys are ever read. Weak keys let a context be collected once nothing else refers to it.
    ctClass.addField(CtField.make("private final Map __beanContexts = Collections.synchronizedMap(new WeakHashMap());",
                                  ctClass));

    // Gives the call inserted next a target in the superclass, so the inserted source compiles
    // against it.
    ctClass.getSuperclass().addMethod(CtNewMethod.make("public void jrReinitialize() {" +
                                                         "}",
      ctClass.getSuperclass()));
    ctClass.getDeclaredMethod("createBeanInstance").insertBefore("{" +
                                                                   "jrReinitialize();" +
                                                                   "}");
    // $_ is the value createBeanInstance returns. insertAfter without the asFinally flag runs only
    // on normal return, so a creation that throws records nothing.
    ctClass.getDeclaredMethod("createBeanInstance").insertAfter("{" +
                                                                  "__beanContexts.put($_, null);" +
                                                                  "}");

    // getDeclaredMethod throws NotFoundException when the superclass does not declare
    // injectEjbInstance, and that exception selects processInjectionGf2 instead of
    // processInjectionGf3.
    try {
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance");
      processInjectionGf3(cp, ctClass);
    }
    catch (NotFoundException e) {
      processInjectionGf2(cp, ctClass);
    }

  }

  /**
   * Reinjects each recorded bean and each of its interceptor instances through injectionManager
   * with ejbDescriptor. The keys are copied while holding the map's own lock, because iterating a
   * Collections.synchronizedMap view requires holding that lock.
   */
  private void processInjectionGf2(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException, BadBytecode {
    CtMethod ctMethod = CtNewMethod.make("public void jrReinject() {" +
                                           "Collection beanContexts;" +
                                           "synchronized(__beanContexts) {" +
                                           "  beanContexts = new ArrayList(__beanContexts.keySet());" +
                                           "}" +
                                           "for (Iterator i = beanContexts.iterator(); i.hasNext();) {" +
                                           "  EJBContextImpl ec = (EJBContextImpl) i.next();" +
                                           "  if (ec.getEJB() != null) {" +
                                           "    injectionManager.injectInstance(ec.getEJB(), ejbDescriptor, false);" +
                                           "    Object[] interceptors = ec.getInterceptorInstances();" +
                                           "    for (int j = 0; j < interceptors.length; j++) {" +
                                           "      injectionManager.injectInstance(interceptors[j], ejbDescriptor, false);" +
                                           "    }" +
                                           "  }" +
                                           "}" +
                                           "}",
      ctClass);
    // Recomputes the maximum operand stack depth of the compiled body before the method is added
    // to the class.
    ctMethod.getMethodInfo().getCodeAttribute().computeMaxStack();
    ctClass.addMethod(ctMethod);
  }

  /**
   * Prefers injectEjbInstance(EJBContextImpl). When that overload is not declared, it falls back
   * to the two-argument form that takes the bean and its context. Either statement is spliced into
   * the same snapshot loop as the other path, with no separate interceptor handling.
   */
  private void processInjectionGf3(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    String injectInstance = "injectEjbInstance(ec);";
    try {
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance", cp.get(new String[] {
          "com.sun.ejb.containers.EJBContextImpl"
        }));
    }
    catch (NotFoundException e) {
      injectInstance = "injectEjbInstance(ec.getEJB(), ec);";
    }
    
    ctClass.addMethod(CtNewMethod.make("public void jrReinject() {" +
                                         "Collection beanContexts;" +
                                         "synchronized(__beanContexts) {" +
                                         "  beanContexts = new ArrayList(__beanContexts.keySet());" +
                                         "}" +
                                         "for (Iterator i = beanContexts.iterator(); i.hasNext();) {" +
                                         "  EJBContextImpl ec = (EJBContextImpl) i.next();" +
                                         "  if (ec.getEJB() != null) {" +
                                         injectInstance +
                                         "  }" +
                                         "}" +
                                         "}",
      ctClass));

  }

}
