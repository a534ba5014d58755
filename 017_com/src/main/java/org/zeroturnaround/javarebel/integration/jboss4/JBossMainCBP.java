/*
 * Appends code to the processed class's boot method that fires the server running event each time
 * boot returns normally; any Throwable from firing is reported through errorEcho instead of
 * propagating out of boot.
 */
package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JBossMainCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = clazz.getDeclaredMethod("boot");
    m.insertAfter("try {"
        +"  ServerIntegrationFactory.getInstance().fireServerRunning();"
        +"}"
        +"catch (Throwable t) {"
        +"  LoggerFactory.getInstance().errorEcho(t);"
        +"}");
  }
}
