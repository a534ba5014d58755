/*
 * Rewrites the target class's deploy method with GetChildEditor, which can redirect its getChild
 * calls to rebel source directories.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeansXmlProcessorCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // Lets the generated snippet name RebelSource, RebelXmlIntegrationFactory and LoggerFactory
    // without package prefixes.
    classPool.importPackage("org.zeroturnaround.javarebel");

    CtMethod method = ctClass.getDeclaredMethod("deploy");
    method.instrument(new GetChildEditor(this));
  }
}
