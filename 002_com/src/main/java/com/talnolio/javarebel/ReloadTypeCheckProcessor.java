/*
 * Instruments every declared method except reflectiveTypeCheck. runtimeTypeCheck gets a prologue
 * that, after a reload, returns reflectiveTypeCheck of its second and third arguments. Every other
 * method gets a jrArray local, plus a jrIndex local taken from the third argument when the method
 * has five parameters, and has its casts rewritten by CastCallEditor.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ReloadTypeCheckProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // These imports let the inserted source refer to classes in these packages by simple name.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    for (final CtMethod m : clazz.getDeclaredMethods()) {
      if ("reflectiveTypeCheck".equals(m.getName())) {
        continue;
      }
      if ("runtimeTypeCheck".equals(m.getName())) {
        m.insertBefore("if (!"+ReloadState.class.getName()+".beforeReload()) { " +
            " return reflectiveTypeCheck($2, $3);" +
            "}");
      } else {
        boolean indexed = (m.getParameterTypes().length == 5);
        m.addLocalVariable("jrArray", cp.get(Object[].class.getName()));
        if (indexed) {
          m.addLocalVariable("jrIndex", CtClass.intType);
          m.insertBefore("jrIndex = $3;");
        }
        m.instrument(new CastCallEditor(this, indexed));
      }
    }
  }
}
