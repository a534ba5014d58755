/*
 * Rewrites the web container starter so that isStartNeeded(HttpService) always reports true.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebContainerStarterCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader l, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");    

    CtMethod m = ctClass.getMethod("isStartNeeded", "(Lcom/sun/enterprise/config/serverbeans/HttpService;)Z");
    // This return is inserted after the original body and replaces whatever result that body
    // computed, so the check still runs but its answer is ignored.
    m.insertAfter("return true;");
  }

}
