package org.zeroturnaround.javarebel.integration.spring.beans.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Marks the parsing of an &lt;import&gt; element, during which XmlBeanDefinitionManager skips
 * files it already monitors.
 */
public class DefaultBeanDefinitionDocumentReaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.beans");

    CtMethod m = ctClass.getDeclaredMethod("importBeanDefinitionResource");
    m.insertBefore("XmlBeanDefinitionManager.enterParseImportedXml();");
    m.insertAfter("XmlBeanDefinitionManager.exitParseImportedXml();", true);
  }
}
