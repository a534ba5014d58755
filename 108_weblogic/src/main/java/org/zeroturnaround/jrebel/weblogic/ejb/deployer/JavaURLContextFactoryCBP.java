package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * A redeploy runs on the thread that noticed the reload, whose java: naming context stack the
 * server did not fill. Popping an empty stack during a redeploy is ignored instead of failing the
 * redeploy.
 */
public class JavaURLContextFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod pop = ctClass.getDeclaredMethod("popContext");
    String ret = pop.getReturnType() == CtClass.voidType ? "return;" : "return null;";
    pop.addCatch("{ if (" + WeblogicUtil.class.getName() + ".isRedeploying()) " + ret + " throw $e; }",
        cp.get("java.util.EmptyStackException"));
  }
}
