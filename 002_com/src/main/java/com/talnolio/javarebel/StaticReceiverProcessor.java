/*
 * Adds a prologue to each declared method that takes at least one parameter. After a reload, the
 * prologue calls VarHandleUtil.updateStaticReceiverType on the first argument before the original
 * body runs. Methods without parameters are skipped because they have no $1.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.methodhandle.VarHandleUtil;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StaticReceiverProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    for (CtMethod m : clazz.getDeclaredMethods()) {
      if (m.getParameterTypes().length >= 1) {
        m.insertBefore("if (!"+ReloadState.class.getName()+".beforeReload()) { " +
            " "+VarHandleUtil.class.getName()+".updateStaticReceiverType($1);" +
            "}");
      }
    }
  }
}
