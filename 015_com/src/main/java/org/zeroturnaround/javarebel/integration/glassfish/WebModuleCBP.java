/*
 * Prepends to the target class's stop method code that reads the facade of the class's context
 * field through its getFacade method. If that facade is a RebelServletContext, the code
 * unregisters it from ServletIntegrationFactory. process first registers the imports that the
 * injected source needs and then performs the insertion.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebModuleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
        pool.importPackage("org.zeroturnaround.javarebel");
        // java.lang.reflect supplies Method; the other injected names must resolve through the
        // org.zeroturnaround.javarebel import.
        pool.importPackage("java.lang.reflect");
        unregisterAfterStop(cc);
    }

    private void unregisterAfterStop(CtClass cc) throws Exception {
        StringBuilder sb = new StringBuilder();
        // getDeclaredMethod is called on the runtime class of context, so getFacade must be
        // declared on that exact class, not inherited; a null parameter-type array selects the
        // no-argument overload.
        sb.append("{ if (context != null) {  Method m = context.getClass().getDeclaredMethod(\"getFacade\", null);");
        // Needed so that getFacade can be invoked even when it is not public.
        sb.append("  m.setAccessible(true);");
        sb.append("  Object facade = m.invoke(context, null);");
        sb.append("  if (context != null && facade instanceof RebelServletContext) {");
        sb.append("    RebelServletContext sc = (RebelServletContext) facade;");
        sb.append("    ServletIntegrationFactory.getInstance().unregisterServletContext(sc);");
        sb.append("  }");
        sb.append("}}");

        CtMethod m = cc.getDeclaredMethod("stop");
        m.insertBefore(sb.toString());
    }
}
