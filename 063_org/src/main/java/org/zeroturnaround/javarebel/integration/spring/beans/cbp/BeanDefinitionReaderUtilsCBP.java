package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Hands every generated bean name to XmlBeanDefinitionManager, which records it against the XML
 * file being parsed.
 */
public class BeanDefinitionReaderUtilsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.beans");

    CtMethod m = ctClass.getDeclaredMethod("generateBeanName", new CtClass[] {
        cp.get("org.springframework.beans.factory.config.BeanDefinition"),
        cp.get("org.springframework.beans.factory.support.BeanDefinitionRegistry"),
        CtClass.booleanType });
    m.insertAfter("$_ = XmlBeanDefinitionManager.generatedName($1, $2, $3, $_);");
  }
}
