/*
 * Makes the processed class reloadable by adding JrReloadableConfig and a jrSetProperties method
 * that replaces its properties field with an unmodifiable view of the given map.
 */
package org.zeroturnaround.javarebel.integration.smallrye.cbp;

import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.smallrye.JrReloadableConfig;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MapBackedConfigSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The final modifier must go before the method is added, since the new body assigns the field;
    // the view wraps the passed map without copying it.
    CBPs.process(cp, ctClass)
        .importClass(Map.class)
        .importClass(Collections.class)
        .removeFinalFromField("properties")
        .addInterface(JrReloadableConfig.class)
        .addMethod("" +
              "public void jrSetProperties(Map newProperties){" +
                "  properties = Collections.unmodifiableMap(newProperties);" +
              "}");
  }

}
