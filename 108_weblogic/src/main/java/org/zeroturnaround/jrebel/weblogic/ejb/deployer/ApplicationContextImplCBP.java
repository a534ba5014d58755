package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Makes the application context a JrApplicationContext. It remembers whether the application was
 * prepared already, and a redeploy of a prepared application is marked on the current thread
 * (WeblogicUtil), so the patched server parts treat it as such.
 */
public class ApplicationContextImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String util = WeblogicUtil.class.getName();
    ctClass.addInterface(cp.get(JrApplicationContext.class.getName()));
    ctClass.addField(CtField.make("private volatile boolean jrPrepared;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void rememberState() { jrPrepared = true; }", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void enterRedeploy() {" +
        "  org.zeroturnaround.javarebel.LoggerFactory.getInstance().productPrefix(\"Weblogic-EJB\").log(\"Redeploying, application prepared: \" + jrPrepared);" +
        "  " + util + ".enterRedeploy();" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void exitRedeploy() { " + util + ".exitRedeploy(); }", ctClass));
  }
}
