package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class MethodTypeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // equals compares return and parameter types through IdentityHelper instead of the original
    // body. It is skipped if absent.
    try {

      CtMethod method = ctClass.getDeclaredMethod("equals", pool.get(
          new String[] {
            "java.lang.invoke.MethodType"
          } ));
      method.setBody("{" +
          "  return " + IdentityHelper.class.getName() + ".eq(this.rtype, $1.rtype) && " +
          IdentityHelper.class.getName() + ".arrayEq(this.ptypes, $1.ptypes);" +
          "}");
    } catch (NotFoundException e) {
      // equals(MethodType) may be absent
    }

    // hashCode must exist, or the processor fails. Every hashCode call inside it is routed to
    // IdentityHelper.hash.
    CtMethod method = ctClass.getDeclaredMethod("hashCode");
    method.instrument(new HashCodeCallEditor());

  }
}
