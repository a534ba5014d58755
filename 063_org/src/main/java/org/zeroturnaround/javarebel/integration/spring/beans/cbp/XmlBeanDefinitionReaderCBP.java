package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Tells XmlBeanDefinitionManager which XML file is being parsed, so that it monitors the file and
 * tracks the bean names generated in it; an imported file that is already monitored is skipped
 * while definitions are reloaded.
 */
public class XmlBeanDefinitionReaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.beans");

    // The skip check sits in the Resource variant, which calls the EncodedResource variant, so a
    // skipped file is never entered and never exited.
    CtMethod load = ctClass.getDeclaredMethod("loadBeanDefinitions", new CtClass[] { cp.get("org.springframework.core.io.Resource") });
    load.insertBefore("if (XmlBeanDefinitionManager.shouldIgnoreXmlResource($0, $1)) {" +
                      "  return 0;" +
                      "}");

    CtMethod loadEncoded = ctClass.getDeclaredMethod("loadBeanDefinitions", new CtClass[] { cp.get("org.springframework.core.io.support.EncodedResource") });
    loadEncoded.insertBefore("XmlBeanDefinitionManager.enterXmlResource($0, $1.getResource());");
    loadEncoded.insertAfter("XmlBeanDefinitionManager.exitXmlResource($0, $1.getResource());", true);
  }
}
