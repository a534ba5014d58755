/*
 * On WildFly only, makes doPublish run its original body while holding the lock of APPENDERS_KEY.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp.log4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class JBossAppenderHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass c) throws Exception {

    if (!Util.isWildFly(pool, cl)) return;

    // Synchronize doPublish on APPENDERS_KEY by delegating to a copy of the original method
  
    CtMethod m = c.getDeclaredMethod("doPublish");

    // The copy, named "__doPublish", keeps the original body so the rewritten method can delegate
    // to it.
    CtMethod doPublish = CtNewMethod.copy(m, "__" + m.getName(), c, null);
    c.addMethod(doPublish);

    // $1 forwards only the first argument, so the original method is expected to take exactly one
    // parameter. The class must have an APPENDERS_KEY field.
    m.setBody("{  synchronized(APPENDERS_KEY) {    " + doPublish.getName() + "($1);" + "  }" + "}");

  }

}
