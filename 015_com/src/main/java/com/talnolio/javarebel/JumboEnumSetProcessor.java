/*
 * Injects an early exit into the processed class's leaf constructors: when the first argument's
 * elements array is empty, unseen is set to 0 and the constructor returns. JumboEnumSet's elements
 * field is made public beforehand so the inserted code can read it.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JumboEnumSetProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    pool.get("java.util.JumboEnumSet").getDeclaredField("elements").setModifiers(Modifier.PUBLIC);

    CBPs.process(pool, ctClass)
        .insertBeforeLeafCtors("if ($1.elements.length == 0) {" +
                               "  unseen = 0;" +
                               "  return;" +
                               "}");
  }
}
