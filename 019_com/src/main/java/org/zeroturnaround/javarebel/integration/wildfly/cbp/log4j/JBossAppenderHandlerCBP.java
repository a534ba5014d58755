/*
 * When Util reports WildFly, doPublish is copied to a method named with a "__" prefix. doPublish
 * is then rewritten to call that copy while holding the monitor of logger, so publishes sharing
 * that object run one at a time.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp.log4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Log;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class JBossAppenderHandlerCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    
    if(!Util.isWildFly(pool, loader)) {
      return;
    }
    
    CtMethod method = cc.getDeclaredMethod("doPublish");
    
    // The copy must be added before setBody, because the new body calls it by name; copying keeps
    // the original logic intact.
    CtMethod methodCopy = CtNewMethod.copy(method, "__"+method.getName(), cc, null);
    cc.addMethod(methodCopy);
    
    Log.log.debug("Synchronizing WildFly JBossAppenderHandler");
    method.setBody(
       "{"
       + "  synchronized(logger) {"
       + "    " + methodCopy.getName() + "($1);"
       + "  }"
       + "}");
  }
}
